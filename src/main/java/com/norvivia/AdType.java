/*
 * Each constant carries mutable fields, and an enum constant exists only once. So every Html ad
 * shares the last file name and entry page set on Html, and the same holds for Image.
 */
package com.norvivia;

/**
 * The kind of an ad's file. getBestImage records the file's extension and, for Html, the page
 * that opens the unzipped ad.
 */
enum AdType {
	Html, Image;

	private String fileName;
	private String entryPage;

	final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	final void setEntryPage(String entryPage) {
		this.entryPage = entryPage;
	}

	final String getEntryPage() {
		return this.entryPage;
	}
}
