/*
 * Records the url attribute of the clk element during parsing, overwriting any earlier one, and on
 * a tap starts BrowserActivity with it as the "url" extra; with no clk seen the extra is null.
 */
package com.norvivia;

import android.app.Activity;
import android.content.Intent;

import org.xml.sax.Attributes;

/**
 * Opens the clk element's url in the in-app browser.
 */
final class UrlAction extends AdAction {
	String url;

	@Override
	final void startElement(String localName, Attributes attributes) {
		if (localName.equals("clk"))
			this.url = attributes.getValue("url");
	}

	@Override
	final void perform(Activity activity, AdData ad) {
		Intent intent = new Intent(activity, BrowserActivity.class);
		intent.putExtra("url", this.url);
		activity.startActivity(intent);
	}
}
