package com.norvivia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norvivia.FullScreenAdActivity;
import com.norvivia.stubs.StubAdServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the example: runs ExampleActivity under Robolectric against the stand-in ad server and
 * prints what happens. Robolectric's WebView renders nothing, so this launcher tells each web view
 * when its page has finished, as the browser engine would. Not a test: run it with
 * mvn test -Dtest=ExampleMain.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
	@Test
	public void run() throws Exception {
		StubAdServer server = new StubAdServer();
		StubAdServer.Ad banner = new StubAdServer.Ad();
		banner.fileName = "banner.png";
		banner.file = StubAdServer.png(320, 50, 0x3366cc);
		banner.click = StubAdServer.url(server.base() + "/landing.html");
		server.register("banner-space", banner);
		StubAdServer.Ad full = new StubAdServer.Ad();
		full.type = "fullscreen";
		full.fileName = "full.png";
		full.file = StubAdServer.png(320, 480, 0xcc6633);
		full.shareText = "Hello\n\nTry this app.\n\nBye";
		server.register("fullscreen-space", full);
		System.out.println("stand-in ad server at " + server.adUrl());

		Application app = RuntimeEnvironment.getApplication();
		Bundle settings = new Bundle();
		settings.putString("AD_SERVER", server.adUrl());
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = settings;

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		waitFor(() -> activity.banner.getVisibility() == View.VISIBLE);
		WebView bannerPage = finishPages(activity.banner);
		System.out.println("banner shown: " + (activity.banner.getVisibility() == View.VISIBLE)
				+ ", page " + shadowOf(bannerPage).getLastLoadDataWithBaseURL().data);

		activity.playButton.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("the button started " + started.getComponent().getClassName());
		FullScreenAdActivity screen = Robolectric.buildActivity(FullScreenAdActivity.class, started)
				.setup().get();
		finishPages(screen.getWindow().getDecorView());
		waitFor(() -> server.hits.size() >= 2);
		System.out.println("ad requests: " + server.requests);
		System.out.println("tracking hits: " + server.hits);
		server.stop();
	}

	/** Tells each web view below the view that its page has finished. */
	private static WebView finishPages(View view) {
		if (view instanceof WebView) {
			ShadowWebView shadow = shadowOf((WebView) view);
			shadow.getWebViewClient().onPageFinished((WebView) view, null);
			return (WebView) view;
		}
		WebView found = null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView child = finishPages(((ViewGroup) view).getChildAt(i));
			found = child != null ? child : found;
		}
		return found;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
