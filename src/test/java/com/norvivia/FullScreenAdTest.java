/*
 * Plays full-screen ads through play(): register the ad, download it into a FULLSCREEN view, call
 * playFullscreenAd, then build FullScreenAdActivity from the intent that call started. The tests
 * check that the root layout stays invisible until its pages finish loading, and that image and
 * html-zip ads display. They also check that the display time ends the ad, how taps map to the
 * browser and to click hits, and how BrowserActivity shows loading state and history. Tracking
 * hits are counted by path prefix on StubAdServer.
 */
package com.norvivia;

import static com.norvivia.TestHost.finishPages;
import static com.norvivia.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.norvivia.stubs.StubAdServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {
	private static final String LANDING = "http://shop.example/landing";
	@Rule
	public final TestHost host = new TestHost();

	@Test
	public void imageAdShowsCachedImageWhenLoadedAndCloseButtonFinishes() throws Exception {
		StubAdServer.Ad ad = TestHost.imageAd("fullscreen", "full.png");
		FullScreenAdActivity activity = play("fs-image", ad);
		// The layout is hidden until finishPages completes the web view's loads, and visible
		// afterwards.
		assertEquals(View.INVISIBLE, activity.rootLayout.getVisibility());
		WebView page = finishPages(activity.rootLayout);
		assertEquals(View.VISIBLE, activity.rootLayout.getVisibility());
		// The page's img src is a file: URL, and the bytes at that path equal the served file, so
		// the ad shows the cached copy.
		Matcher image = Pattern.compile("src=\"(file:[^\"]+)\"")
				.matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertTrue(image.find());
		assertArrayEquals(ad.file, Files.readAllBytes(Paths.get(URI.create(image.group(1)).getPath())));
		assertNotNull(find(activity.rootLayout, AdImageView.class));
		// Waits for the first impression, then expects exactly one.
		waitFor(() -> hits("impression", "fs-image") > 0);
		assertEquals(1, hits("impression", "fs-image"));
		assertFalse(activity.isFinishing());
		find(activity.rootLayout, ImageButton.class).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void displayTimeFinishesTheAd() throws Exception {
		StubAdServer.Ad ad = TestHost.imageAd("fullscreen", "short.png");
		// A display time of 0.2 must finish the activity well inside the five-second bound checked
		// below.
		ad.duration = "0.2";
		long start = System.currentTimeMillis();
		FullScreenAdActivity activity = play("fs-time", ad);
		finishPages(activity.rootLayout);
		waitFor(activity::isFinishing);
		assertTrue(activity.isFinishing());
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void htmlZipAdLoadsUnzippedEntryPage() throws Exception {
		StubAdServer.Ad ad = new StubAdServer.Ad();
		ad.type = "fullscreen";
		ad.fileName = "ad.html.zip";
		ad.file = StubAdServer.htmlZip("<html><body>zipped</body></html>");
		FullScreenAdActivity activity = play("fs-html", ad);
		String url = shadowOf(finishPages(activity.rootLayout)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:///") && url.endsWith("/page/hdtmobileindex.html"));
		assertEquals("<html><body>zipped</body></html>",
				new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), "UTF-8"));
	}

	@Test
	public void tapsOnUrlAdOpenBrowserAndSendClickOnce() throws Exception {
		StubAdServer.Ad ad = TestHost.imageAd("fullscreen", "click.png");
		ad.click = StubAdServer.url(LANDING);
		FullScreenAdActivity activity = play("fs-click", ad);
		finishPages(activity.rootLayout);
		AdWebView page = find(activity.rootLayout, AdWebView.class);
		// Two full down-and-up taps must still open the browser only once and send a single click
		// hit; the 300 ms sleep gives a late second hit time to appear.
		for (int i = 0; i < 2; i++) {
			page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(LANDING, browser.getStringExtra("url"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitFor(() -> hits("click", "fs-click") > 0);
		Thread.sleep(300);
		assertEquals(1, hits("click", "fs-click"));
	}

	@Test
	public void touchesOnAdWithoutClickTargetCountAsClickAndOpenNothing() throws Exception {
		StubAdServer.Ad ad = TestHost.imageAd("fullscreen", "noclick.png");
		// An empty click leaves no target. A touch on the activity sets clicked, and a tap on the
		// page counts too, giving two click hits and no started activity.
		ad.click = "";
		FullScreenAdActivity activity = play("fs-noclick", ad);
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(activity.clicked);
		finishPages(activity.rootLayout);
		AdWebView page = find(activity.rootLayout, AdWebView.class);
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitFor(() -> hits("click", "fs-noclick") == 2);
		assertEquals(2, hits("click", "fs-noclick"));
	}

	@Test
	public void browserShowsLoadingAndHistoryAndCloses() {
		// The browser loads the "url" extra. Progress callbacks move the bar. onPageFinished hides
		// the bar and cancel and shows refresh, and onPageStarted reverses that and resets
		// progress to 0. History updates enable back or forward from the web view's state, and
		// close finishes the activity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
				.putExtra("url", LANDING);
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		WebView web = browser.findViewById(R.id.browser_webview);
		assertEquals(LANDING, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		ProgressBar bar = browser.findViewById(R.id.browser_roll_bar);
		client.onPageStarted(web, LANDING, null);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
		assertEquals(60, bar.getProgress());
		client.onPageFinished(web, LANDING);
		assertLoading(browser, false);
		client.onPageStarted(web, LANDING, null);
		assertLoading(browser, true);
		assertEquals(0, bar.getProgress());
		shadowOf(web).setCanGoBack(true);
		client.doUpdateVisitedHistory(web, LANDING, false);
		assertTrue(browser.findViewById(R.id.browser_pre).isEnabled());
		assertFalse(browser.findViewById(R.id.browser_next).isEnabled());
		browser.findViewById(R.id.browser_close).performClick();
		assertTrue(browser.isFinishing());
	}

	/**
	 * The next activity started from the view's context is the FullScreenAdActivity intent, which
	 * Robolectric then builds and sets up.
	 */
	private FullScreenAdActivity play(String space, StubAdServer.Ad ad) throws Exception {
		host.server.register(space, ad);
		NorviViaAdView view = host.download(NorviViaAdType.FULLSCREEN, space);
		view.playFullscreenAd();
		Intent intent = shadowOf((Activity) view.getContext()).getNextStartedActivity();
		return Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup().get();
	}

	private long hits(String kind, String space) {
		// The trailing "&" stops one space id from matching another that only starts with it.
		String prefix = "/track/" + kind + "?space=" + space + "&";
		return host.server.hits.stream().filter(h -> h.startsWith(prefix)).count();
	}

	private static void assertLoading(Activity browser, boolean loading) {
		int shown = loading ? View.VISIBLE : View.GONE;
		assertEquals(shown, browser.findViewById(R.id.browser_roll_bar).getVisibility());
		assertEquals(shown, browser.findViewById(R.id.browser_cancel).getVisibility());
		// Android's VISIBLE is 0 and GONE is 8, so 0 + 8 - shown gives the other one: refresh is
		// GONE while loading and VISIBLE otherwise.
		assertEquals(View.VISIBLE + View.GONE - shown, browser.findViewById(R.id.browser_refresh).getVisibility());
	}

	/**
	 * Searches depth first, the root included, and returns the first view of the type, or null if
	 * there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
