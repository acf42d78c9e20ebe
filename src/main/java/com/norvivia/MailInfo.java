/*
 * Collects the recipient, subject and body texts while the clk section is parsed, then builds a
 * MailDialog from them when the ad is tapped.
 */
package com.norvivia;

import android.app.Activity;

/**
 * Shows the mail form for the preset mail of the clk section's recipient, subject and body
 * elements.
 */
final class MailInfo extends AdAction {
	String recipient;
	String subject;
	String body;

	@Override
	final void endElement(String localName, String text) {
		// Other element names are ignored, and a repeated element replaces the earlier text.
		if (localName.equals("recipient"))
			this.recipient = text;
		else if (localName.equals("subject"))
			this.subject = text;
		else if (localName.equals("body"))
			this.body = text;
	}

	@Override
	final void perform(Activity activity, AdData ad) {
		new MailDialog(this, activity, ad).show();
	}
}
