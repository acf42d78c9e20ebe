/*
 * Builds the ad request from the view's ids, test flag and screen size, plus the tracker's last
 * location, and sends it to the AD_SERVER address. AdXmlHandler then parses the XML answer into an
 * AdData. download later fetches the ad's file into that AdData. fetch and query are also used by
 * the log and form tasks. Each requester starts its own LocationTracker when it is made.
 */
package com.norvivia;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

/**
 * Asks the ad server for a view's ad and downloads the ad's file. The server's address is the
 * AD_SERVER meta-data of the host app's manifest, the activity's first, else the application's.
 */
final class AdRequester {
	private NorviViaAdView view;
	private LocationTracker tracker;

	AdRequester(NorviViaAdView view) {
		this.view = view;
		// Locating starts at once so a fix may be ready by the first request; until then
		// lastLocation is null and no position is sent.
		this.tracker = new LocationTracker(view.getContext());
		this.tracker.startLocating();
	}

	/**
	 * Returns the parsed ad, or null when the server has none for the space.
	 */
	final AdData request() throws Exception {
		Context context = this.view.getContext();
		AdFileManager files = AdFileManager.getInstance();
		// query skips pairs with null values, so a view without an appId sends no appid. For
		// example, appid example-app, spaceid banner-space and test off start the query as
		// appid=example-app&spaceid=banner-space&test=0.
		String params = query("appid", this.view.appId, "spaceid", this.view.spaceId,
				"test", this.view.testMode ? "1" : "0",
				"serviceid", String.valueOf(this.view.serviceId),
				"sw", String.valueOf(files.getScreenWidth(context)),
				"sh", String.valueOf(files.getScreenHeight(context)));
		Location location = this.tracker.lastLocation;
		// query adds no leading &, so it is put in here.
		if (location != null)
			params += "&" + query("lat", String.valueOf(location.getLatitude()),
					"lng", String.valueOf(location.getLongitude()));
		byte[] xml = fetch(AdFileManager.appendParams(getServer(context), params), null);
		// A 204 answer or an empty 200 body both give a zero-length array, meaning no ad, and so
		// null.
		if (xml.length == 0)
			return null;
		return parse(context, xml);
	}

	/**
	 * AdXmlHandler reads localName, so the parser is namespace-aware.
	 */
	static AdData parse(Context context, byte[] xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		AdXmlHandler handler = new AdXmlHandler(context);
		factory.newSAXParser().parse(new ByteArrayInputStream(xml), handler);
		return handler.adData;
	}

	final void download(AdData ad) throws IOException {
		ad.setData(fetch(ad.getUrl(), null));
	}

	private static String getServer(Context context) throws Exception {
		PackageManager pm = context.getPackageManager();
		// The activity's own meta-data is read first; the application's is used when the activity
		// has none or lacks AD_SERVER.
		Bundle bundle = pm.getActivityInfo(new ComponentName(context, context.getClass()),
				PackageManager.GET_META_DATA).metaData;
		if (bundle == null || !bundle.containsKey("AD_SERVER"))
			bundle = pm.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		// When both lookups fail, an IOException is thrown, which AdRefreshTask turns into a
		// failed download.
		if (bundle == null || bundle.getString("AD_SERVER") == null)
			throw new IOException("no AD_SERVER meta-data");
		return bundle.getString("AD_SERVER");
	}

	/**
	 * A GET, or a POST of the url-encoded form when there is one. Gives the body, empty for 204;
	 * other answers than 200 throw.
	 */
	static byte[] fetch(String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Both the connect and the read give up after 15 seconds, so a stalled server surfaces
			// as an IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (form != null) {
				// doOutput makes the request a POST; the body is written and closed before the
				// response code is read.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=utf-8");
				OutputStream output = connection.getOutputStream();
				output.write(form.getBytes("UTF-8"));
				output.close();
			}
			int code = connection.getResponseCode();
			// 204 counts as success with an empty body; every other code but 200 throws.
			if (code == HttpURLConnection.HTTP_NO_CONTENT)
				return new byte[0];
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " from " + url);
			return AdFileManager.readBytes(connection.getInputStream());
		} finally {
			// Runs on every path, also after a throw.
			connection.disconnect();
		}
	}

	/**
	 * Joins name and value pairs into a url-encoded query; a pair with a null value is left out.
	 */
	static String query(String... pairs) {
		StringBuilder query = new StringBuilder();
		try {
			// pairs alternate name and value, so an odd count reads past the end and throws. For
			// example, query("a","x y","b",null,"c","1") gives a=x+y&c=1. Names are not encoded.
			for (int i = 0; i < pairs.length; i += 2) {
				if (pairs[i + 1] == null)
					continue;
				if (query.length() > 0)
					query.append('&');
				query.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
