/*
 * The two kinds of ad a view can hold; calling playFullscreenAd on a BANNER view reports
 * adTypeError.
 */
package com.norvivia;

/**
 * A banner shown in the view, or a full-screen ad played in its own screen.
 */
public enum NorviViaAdType {
	BANNER, FULLSCREEN
}
