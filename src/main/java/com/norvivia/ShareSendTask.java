/*
 * Hands LogSendTask the gateway URL and a query built by AdRequester.query from name/value pairs.
 * Recipients, sender and signature are trimmed from the form; the head, content and end parts go
 * as stored in contentParts.
 */
package com.norvivia;

import android.content.Context;

/**
 * Posts the share form to the ad's gateway, with the three parts of the share text.
 */
final class ShareSendTask extends LogSendTask {
	ShareSendTask(ShareActivity activity, Context context, String gatewayUrl) {
		super(gatewayUrl, AdRequester.query(
				"recipients", activity.recipientEdit.getText().toString().trim(),
				"sender", activity.senderEdit.getText().toString().trim(),
				"signature", activity.signatureEdit.getText().toString().trim(),
				"head", activity.contentParts.get("head"),
				"content", activity.contentParts.get("content"),
				"end", activity.contentParts.get("end")));
	}
}
