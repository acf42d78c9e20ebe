/*
 * Keeps the providers already asked in tags and the registered listeners in listeners. stopUpdates
 * ends the registered listeners, and removeTags lets startLocating ask the same providers again.
 * Only enabled providers are asked.
 */
package com.norvivia;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Asks each enabled location provider for a fix, through a GpsLocationListener tagged with the
 * provider's name, and keeps the last fix for the ad requests.
 */
final class LocationTracker {
	Location lastLocation;
	private LocationManager manager;
	private ArrayList<GpsLocationListener> listeners = new ArrayList<GpsLocationListener>();
	/** The providers asked, so that each is asked once until a fix or a change clears them. */
	private ArrayList<String> tags = new ArrayList<String>();

	LocationTracker(Context context) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	final void startLocating() {
		ArrayList<GpsLocationListener> created = new ArrayList<GpsLocationListener>();
		// Each new listener stops the updates already asked for, so all are made before any asks.
		for (String provider : this.manager.getProviders(true)) {
			// A provider already tagged is skipped, so repeated calls never register a second
			// listener for it.
			if (!this.tags.contains(provider)) {
				this.tags.add(provider);
				created.add(new GpsLocationListener(this, provider));
			}
		}
		try {
			for (GpsLocationListener listener : created) {
				// A time and distance of zero ask for every update the provider gives, delivered
				// on the main looper.
				this.manager.requestLocationUpdates(listener.tag, 0L, 0F, listener,
						Looper.getMainLooper());
				// A listener is added only after its request succeeds, so stopUpdates removes only
				// registered listeners.
				this.listeners.add(listener);
			}
		} catch (SecurityException e) {
			// Tags were added before the requests, so after a missing permission the providers not
			// yet registered stay tagged and are skipped until removeTags.
			log("no location permission");
		}
	}

	final void stopUpdates() {
		for (GpsLocationListener listener : this.listeners)
			this.manager.removeUpdates(listener);
		this.listeners.clear();
	}

	final void removeTags() {
		this.tags.clear();
	}

	final void locationFound(Location location) {
		log("location found: " + location);
	}

	final void log(String message) {
		Log.d("norviVia SDK", message);
	}
}
