/*
 * A plain holder; MailSendTask posts its form to url.
 */
package com.norvivia;

/**
 * Where the share and mail forms post to.
 */
final class AdGateway {
	String url;
}
