/*
 * Turns a SAX parse into one AdData: startDocument creates it, and startElement remembers the last
 * section tag seen from a fixed set and forwards each element with that section as qName.
 * characters buffers text, and endElement hands over the trimmed text before resetting the buffer.
 * Ending any of those sections other than ad clears the section name.
 */
package com.norvivia;

import android.content.Context;
import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class AdXmlHandler extends DefaultHandler {
	private String currentText = "";
	private String currentTag = "";
	private Context context;
	public AdData adData;

	public AdXmlHandler(Context context) {
		this.context = context;
	}

	@Override
	public final void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so they are joined until
		// endElement.
		this.currentText += new String(ch, start, length);
	}

	@Override
	public final void startDocument() {
		Log.v("norviVia SDK", "开始解析文件");
		this.adData = new AdData();
	}

	@Override
	public final void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (localName.equals("ad") || localName.equals("img")
				|| localName.equals("gateway") || localName.equals("clk")
				|| localName.equals("share") || localName.equals("tracks")
				|| localName.equals("video")
				|| localName.equals("need-logo")) {
			this.currentTag = localName;
		}
		if (this.adData != null)
			this.adData.handleStartElement(this.context, localName,
					this.currentTag, attributes);
	}

	@Override
	public final void endElement(String uri, String localName, String qName) {
		this.adData.handleEndElement(localName, this.currentTag,
				this.currentText.trim());
		if ((localName.equals("img")) || (localName.equals("gateway"))
				|| (localName.equals("clk")) || (localName.equals("share"))
				|| (localName.equals("tracks")) || localName.equals("video")
				|| localName.equals("need-logo")) {
			this.currentTag = "";
		}
		this.currentText = "";
	}
}
