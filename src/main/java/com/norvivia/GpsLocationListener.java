/*
 * Receives location-provider callbacks and forwards them to a LocationTracker. On a new fix it
 * clears tags, stops updates, hands the fix to locationFound and keeps any non-null fix in
 * lastLocation. When the provider is disabled it stops updates and calls startLocating to begin a
 * new request. The constructor stops running updates first, and tag only labels log lines.
 */
package com.norvivia;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * GPS定位listener.
 * 
 */
final class GpsLocationListener implements LocationListener {

	String tag;
	private LocationTracker locator;

	/**
	 * Constructor
	 * 
	 * @param locator
	 * @param tag
	 */
	public GpsLocationListener(final LocationTracker locator, final String tag) {
		this.locator = locator;
		this.tag = tag;
		locator.log("init LocationListener " + tag);
		// 初始化的时候,先停掉更新
		locator.stopUpdates();
	}

	public final void onLocationChanged(final Location location) {
		locator.log("onLocationChanged " + tag);
		locator.removeTags();
		locator.stopUpdates();
		// locationFound is called before the null check, so it can receive null while lastLocation
		// keeps the previous fix.
		locator.locationFound(location);
		// 更新最后一次已知的坐标数据
		if (location != null) {
			locator.lastLocation = location;
		}
	}

	public final void onProviderDisabled(final String provider) {
		locator.log("GPS 关闭" + provider);
		locator.removeTags();
		locator.log("into next request");
		locator.stopUpdates();
		locator.startLocating();
	}

	public final void onProviderEnabled(final String provider) {
		locator.log("GPS启动" + provider);
	}

	public final void onStatusChanged(final String provider, final int status,
			final Bundle extras) {
		locator.log("onStatusChanged" + provider + "," + status);
	}
}
