/*
 * Runs ads end to end through TestHost: register an ad with host.server for a space, attach or
 * create a NorviViaAdView, download, then inspect the view's visibility, its web view page,
 * listener events, tracking hits and started activities. NorviViaAdView.adCache is a static map
 * keyed by space id, so each test uses its own space names. The tests cover banner display and
 * refresh, and the refresh executor stopping when the activity is destroyed. They also cover the
 * request parameters, a space with no ad, and when a full-screen ad may play.
 */
package com.norvivia;

import static com.norvivia.TestHost.finishPages;
import static com.norvivia.TestHost.imageAd;
import static com.norvivia.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.norvivia.stubs.StubAdServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Downloading and showing ads through the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDownloadTest {
	@Rule
	public final TestHost host = new TestHost();

	/** The page the banner's web view shows. */
	private static String page(NorviViaAdView view) {
		// The banner's adContainer holds the WebView as its first child; this reads the HTML last
		// given to loadDataWithBaseURL.
		return shadowOf((WebView) view.adContainer.getChildAt(0)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void bannerIsShownTrackedAndRefreshed() throws Exception {
		host.server.register("dl-banner", imageAd("banner", "first.png"));
		NorviViaAdView view = host.attach(NorviViaAdType.BANNER, "dl-banner");
		// A short interval makes the refresh thread ask again soon enough for the second
		// registration below to show up within waitFor.
		view.updateInterval = 1;
		host.download(view);
		waitFor(() -> view.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view.getVisibility());
		// The banner page embeds the cached file's name, so it shows the file from disk rather
		// than the remote URL.
		String firstPage = shadowOf(finishPages(view)).getLastLoadDataWithBaseURL().data;
		assertTrue(firstPage.contains(NorviViaAdView.adCache.get("dl-banner").getFileName()));
		waitFor(() -> host.server.hits.size() == 1);
		String hit = host.server.hits.get(0);
		// The impression hit carries the space, then model, os and time parameters.
		assertTrue(hit, hit.startsWith("/track/impression?space=dl-banner&model="));
		assertTrue(hit, hit.contains("&os=") && hit.contains("&time="));
		// adDownloaded comes before adWillDisplay, and TestHost records whether any event arrived
		// off the main thread.
		assertEquals(Arrays.asList(NorviViaEventCode.adDownloaded, NorviViaEventCode.adWillDisplay),
				host.events.subList(0, 2));
		assertFalse(host.offMainThread);

		// Re-registering swaps the served ad; the test waits for the refresh to change the page,
		// then stops refreshing so the cache entry cannot change while it is checked.
		host.server.register("dl-banner", imageAd("banner", "second.png"));
		waitFor(() -> !page(view).equals(firstPage));
		view.setRefresh(false);
		AdData second = NorviViaAdView.adCache.get("dl-banner");
		assertTrue(second.getUrl().endsWith("second.png"));
		assertTrue(page(view).contains(second.getFileName()));
	}

	@Test
	public void destroyedActivityEndsItsBannersRefreshThread() throws Exception {
		host.server.register("dl-gone", imageAd("banner", "gone.png"));
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		// The view is set up by hand instead of through host.attach, so the test keeps the
		// ActivityController it later destroys.
		NorviViaAdView view = new NorviViaAdView(controller.get(), NorviViaAdType.BANNER, "dl-gone");
		controller.get().setContentView(view);
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		host.download(view);
		// refreshExecutor is private, so it is read by reflection; destroying the activity must
		// shut it down within five seconds.
		Field field = NorviViaAdView.class.getDeclaredField("refreshExecutor");
		field.setAccessible(true);
		ExecutorService refresh = (ExecutorService) field.get(view);
		controller.pause().stop().destroy();
		assertTrue(refresh.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test
	public void requestCarriesTheManifestsSpaceTheViewsSettingsAndTheLastFix() throws Exception {
		// Grants fine location, enables GPS and puts SPACE_ID 4711 into the app's metadata as an
		// int, which the view must read and send as "4711".
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
				.putInt("SPACE_ID", 4711);
		host.server.register("4711", imageAd("fullscreen", "settings.png"));
		// With no space id given, the view takes SPACE_ID from the manifest.
		NorviViaAdView view = host.attach(NorviViaAdType.FULLSCREEN, null);
		view.setAppId("app-7");
		view.setServiceId(3);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		// The fix is delivered on the main looper, so idling it before downloading lets the
		// request carry lat 31.25 and lng 121.5.
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		host.download(view);
		String request = host.server.requests.get(0);
		assertEquals("app-7", StubAdServer.param(request, "appid"));
		assertEquals("4711", StubAdServer.param(request, "spaceid"));
		assertEquals("1", StubAdServer.param(request, "test"));
		assertEquals("3", StubAdServer.param(request, "serviceid"));
		assertEquals("31.25", StubAdServer.param(request, "lat"));
		assertEquals("121.5", StubAdServer.param(request, "lng"));
	}

	@Test
	public void spaceWithNoAdFailsAndShowsNoBanner() throws Exception {
		// Nothing is registered for this space, so the only event is downloadFailed, the view
		// stays GONE and nothing is cached.
		NorviViaAdView view = host.download(NorviViaAdType.BANNER, "dl-none");
		assertEquals(Arrays.asList(NorviViaEventCode.downloadFailed), host.events);
		assertEquals(View.GONE, view.getVisibility());
		assertNull(NorviViaAdView.adCache.get("dl-none"));
	}

	@Test
	public void fullScreenAdPlaysOnceAfterItsDownloadAndNeverOnABanner() throws Exception {
		host.server.register("dl-full", imageAd("fullscreen", "full.png"));
		NorviViaAdView full = host.attach(NorviViaAdType.FULLSCREEN, "dl-full");
		// Playing before any download gives downloadError2 alone.
		full.playFullscreenAd();
		waitFor(() -> host.events.contains(NorviViaEventCode.downloadError2));
		assertEquals(Arrays.asList(NorviViaEventCode.downloadError2), host.events);
		host.download(full);
		// After the download, the first play starts FullScreenAdActivity with the space id, and
		// the second starts nothing and adds a third event, downloadError2.
		full.playFullscreenAd();
		full.playFullscreenAd();
		Activity activity = (Activity) full.getContext();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreenAdActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("dl-full", started.getStringExtra("SPACE_ID"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitFor(() -> host.events.size() == 3);
		assertEquals(NorviViaEventCode.downloadError2, host.events.get(2));

		host.server.register("dl-banner-full", imageAd("banner", "banner-full.png"));
		NorviViaAdView banner = host.download(NorviViaAdType.BANNER, "dl-banner-full");
		assertNotNull(NorviViaAdView.adCache.get("dl-banner-full"));
		// A banner with a cached ad still refuses to play full screen and reports adTypeError.
		banner.playFullscreenAd();
		waitFor(() -> host.events.contains(NorviViaEventCode.adTypeError));
		assertTrue(host.events.contains(NorviViaEventCode.adTypeError));
	}
}
