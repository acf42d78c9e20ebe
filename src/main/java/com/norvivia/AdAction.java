/*
 * Picks a tap action from the clk section's type attribute, then feeds the chosen action that
 * section's elements. perform later runs the action against the tapped ad.
 */
package com.norvivia;

import android.app.Activity;

import org.xml.sax.Attributes;

/**
 * What a tap on an ad does, read from the clk section. Its type attribute picks the action:
 * url, share or mail; any other is a NoOpAction.
 */
abstract class AdAction {
	/**
	 * A missing type attribute gives null, which matches no case and so yields a NoOpAction.
	 */
	static AdAction create(String localName, Attributes attributes) {
		String type = attributes.getValue("type");
		if ("url".equals(type))
			return new UrlAction();
		if ("share".equals(type))
			return new ShareAction();
		if ("mail".equals(type))
			return new MailInfo();
		return new NoOpAction();
	}

	/** Called for each element of the clk section, the clk element itself first. */
	void startElement(String localName, Attributes attributes) {
	}

	/** Called with the trimmed text of each element of the clk section. */
	void endElement(String localName, String text) {
	}

	abstract void perform(Activity activity, AdData ad);
}
