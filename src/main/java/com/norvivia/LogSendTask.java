/*
 * Sends through AdRequester.fetch and drops the answer's body. An IOException is logged as a
 * warning rather than thrown.
 */
package com.norvivia;

import android.util.Log;

import java.io.IOException;

/**
 * Sends one request: a GET of a tracking URL, or a form posted to a gateway.
 */
class LogSendTask implements Runnable {
	private String url;
	private String form;

	LogSendTask(String url) {
		this(url, null);
	}

	LogSendTask(String url, String form) {
		this.url = url;
		this.form = form;
	}

	public final void run() {
		try {
			AdRequester.fetch(this.url, this.form);
		} catch (IOException e) {
			Log.w("norviVia SDK", "send failed: " + this.url, e);
		}
	}
}
