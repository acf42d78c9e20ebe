/*
 * Collects tracking URLs while the ad XML is parsed: startElement records the latest element name
 * per thread, and endElement keeps non-empty text only when it closes that same element. For
 * `<tracks><impression>u</impression></tracks>`, the impression end adds u and clears the name, so
 * the later tracks end is skipped.
 */
package com.norvivia;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * The tracks section: impression elements hold the URLs hit when the ad is shown, click elements
 * those hit when it is tapped.
 */
final class TrackingInfo {
	/** The element being read. SAX parses one document at a time per thread. */
	private static final ThreadLocal<String> current = new ThreadLocal<String>();

	ArrayList<String> impressionUrls = new ArrayList<String>();
	ArrayList<String> clickUrls = new ArrayList<String>();

	static void startElement(String localName, Attributes attributes) {
		current.set(localName);
	}

	final void endElement(String localName, String qName, String text) {
		if (!localName.equals(current.get()) || text.length() == 0)
			return;
		if (localName.equals("impression"))
			this.impressionUrls.add(text);
		else if (localName.equals("click"))
			this.clickUrls.add(text);
		current.remove();
	}
}
