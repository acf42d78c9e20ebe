/*
 * Sorts a file extension by comparing it, ignoring case, against fixed lists: html, htm and zip
 * are web content, and five common image extensions are images.
 */
package com.norvivia;

/**
 * Sorts an ad file's extension into web content and images.
 */
final class MediaTypes {
	static boolean isWeb(String extension) {
		return is(extension, "html", "htm", "zip");
	}

	static boolean isImage(String extension) {
		return is(extension, "png", "jpg", "jpeg", "gif", "bmp");
	}

	private static boolean is(String extension, String... extensions) {
		for (String known : extensions) {
			if (known.equalsIgnoreCase(extension))
				return true;
		}
		return false;
	}
}
