/*
 * A plain holder the share form reads; both fields stay null until set.
 */
package com.norvivia;

/**
 * The share section: its style and the text the share form splits into head, content and end.
 */
final class AdExtras {
	String style;
	String content;
}
