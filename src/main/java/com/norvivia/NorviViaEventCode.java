package com.norvivia;

/**
 * The events a NorviViaAdListener is told of.
 */
public enum NorviViaEventCode {
	/** An ad is about to be shown. */
	adWillDisplay,
	/** The user tapped an ad. */
	AdWillInteract,
	/** A full-screen ad was asked for before one was downloaded, or asked for twice. */
	downloadError2,
	/** A full-screen ad was asked for on a banner. */
	adTypeError,
	/** An ad was downloaded, or found in the cache. */
	adDownloaded,
	/** No ad could be had from the server. */
	downloadFailed
}
