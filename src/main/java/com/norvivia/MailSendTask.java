/*
 * Builds the form once, when the task is made, from the dialog's trimmed inputs and the preset
 * mail. query leaves out any preset part that is null, so that part is not sent.
 */
package com.norvivia;

import android.app.Dialog;

/**
 * Posts the mail form to the ad's gateway: the sender's email and signature and the preset
 * mail.
 */
final class MailSendTask extends LogSendTask {
	MailSendTask(MailDialog dialog, Dialog window, AdGateway gateway) {
		super(gateway.url, AdRequester.query(
				"email", dialog.emailInput.getText().toString().trim(),
				"signature", dialog.nameInput.getText().toString().trim(),
				"recipient", dialog.mailInfo.recipient,
				"subject", dialog.mailInfo.subject,
				"body", dialog.mailInfo.body));
	}
}
