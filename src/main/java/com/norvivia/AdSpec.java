/*
 * Holds one image candidate's size, value, address and ratio figures. duration and downloadBase
 * are static, so all candidates share one img element's values until the next one replaces them.
 */
package com.norvivia;

/**
 * One image candidate of an ad, from a url element of the img section.
 */
final class AdSpec {
	/** The display time in seconds, from the img element. */
	static String duration;
	/** The address the candidates' values are relative to, from the img element. */
	static String downloadBase;

	String width;
	String height;
	String value;
	String url;
	double widthRatio;
	double heightRatio;
	double scale;
}
