/*
 * A JUnit rule that gives each test a new StubAdServer, points the app's AD_SERVER meta-data at
 * it, and stops the server after the test. It also serves as the ad views' listener, recording
 * every event code in order and whether any event arrived off the main looper. attach builds an
 * activity around a new view. download then calls downloadAd and polls the main looper through
 * waitFor until a new download event is recorded.
 */
package com.norvivia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norvivia.stubs.StubAdServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the example share: the host app's side under Robolectric. As a rule, it
 * runs the stand-in ad server for each test, with the AD_SERVER setting pointing at it.
 */
public final class TestHost extends ExternalResource implements NorviViaAdListener {
	public StubAdServer server;
	/**
	 * Copy-on-write, so waitFor's polling can take a sublist while the listener appends from
	 * another thread.
	 */
	public final List<NorviViaEventCode> events = new CopyOnWriteArrayList<NorviViaEventCode>();
	/**
	 * Once true it stays true, because onAdEvent only ever ORs into it and nothing resets it.
	 */
	public boolean offMainThread = false;

	public void onAdEvent(AdView adView, NorviViaEventCode code) {
		offMainThread |= Looper.myLooper() != Looper.getMainLooper();
		events.add(code);
	}

	@Override
	protected void before() throws Exception {
		server = new StubAdServer();
		setAdServer(server);
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Points the host app's AD_SERVER setting at the stand-in server. */
	public static void setAdServer(StubAdServer server) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle settings = new Bundle();
		settings.putString("AD_SERVER", server.adUrl());
		// The whole metaData bundle is replaced, so any other meta-data entries of the package are
		// dropped.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = settings;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms give the ten seconds. On timeout it returns without failing, so
		// callers must check the condition themselves.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Idling runs the callbacks posted to the main looper, which is how main-thread work
			// progresses under Robolectric.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Runs callbacks posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Tells each web view below the view that its page has finished, as the engine would. */
	public static WebView finishPages(View view) {
		if (view instanceof WebView) {
			// The page url is passed as null.
			shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, null);
			return (WebView) view;
		}
		WebView found = null;
		// A view that is not a group fails the loop test at once, so the method returns null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView child = finishPages(((ViewGroup) view).getChildAt(i));
			// Every web view is finished, but the last one found is the one returned.
			found = child != null ? child : found;
		}
		return found;
	}

	public static StubAdServer.Ad imageAd(String type, String fileName) throws Exception {
		StubAdServer.Ad ad = new StubAdServer.Ad();
		ad.type = type;
		ad.fileName = fileName;
		// A banner is 320 by 50 and anything else is 320 by 480, the same heights the stub's XML
		// declares.
		ad.file = StubAdServer.png(320, type.equals("banner") ? 50 : 480, 0x3366cc);
		return ad;
	}

	/** A view of the type for the space, shown in a new activity as a host app does. */
	public NorviViaAdView attach(NorviViaAdType type, String spaceId) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NorviViaAdView view = new NorviViaAdView(activity, type, spaceId);
		view.setNorviViaAdListener(this);
		activity.setContentView(view);
		// Robolectric leaves the window's visibility GONE; a device's window shows the view.
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		return view;
	}

	/** Downloads the view's ad and waits for the download's event. */
	public NorviViaAdView download(NorviViaAdView view) throws InterruptedException {
		// Only events after this index count, so an earlier download's event cannot end the wait.
		int from = events.size();
		view.downloadAd();
		waitFor(() -> events.subList(from, events.size()).stream().anyMatch(
				code -> code == NorviViaEventCode.adDownloaded || code == NorviViaEventCode.downloadFailed));
		return view;
	}

	public NorviViaAdView download(NorviViaAdType type, String spaceId) throws Exception {
		return download(attach(type, spaceId));
	}

	/** Parses ad XML as the program does. */
	public static AdData parseAd(String xml) throws Exception {
		return AdRequester.parse(RuntimeEnvironment.getApplication(), xml.getBytes("UTF-8"));
	}
}
