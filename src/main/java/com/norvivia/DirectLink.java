/*
 * A plain holder of one address; url stays null until set.
 */
package com.norvivia;

/**
 * An ad file address that replaces the image candidates.
 */
final class DirectLink {
	String url;
}
