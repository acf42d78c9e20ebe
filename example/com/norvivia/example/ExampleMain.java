/*
 * Runs ExampleActivity under Robolectric against a StubAdServer holding one banner ad and one
 * full-screen ad, drives the whole path and prints what it sees. It waits for the banner view to
 * turn visible and finishes its page. It then clicks the play button and builds the
 * FullScreenAdActivity from the intent that click produced. Last, it waits for the server's
 * tracking hits before printing the requests and hits and stopping the server.
 */
package com.norvivia.example;

import static com.norvivia.TestHost.finishPages;
import static com.norvivia.TestHost.setAdServer;
import static com.norvivia.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.norvivia.FullScreenAdActivity;
import com.norvivia.stubs.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		// Each ad is registered under the space id its view asks for, so the banner-space and
		// fullscreen-space strings must match the ones in ExampleActivity.
		server.register("banner-space", banner);
		StubAdServer.Ad full = new StubAdServer.Ad();
		full.type = "fullscreen";
		full.fileName = "full.png";
		full.file = StubAdServer.png(320, 480, 0xcc6633);
		full.shareText = "Hello\n\nTry this app.\n\nBye";
		server.register("fullscreen-space", full);
		System.out.println("stand-in ad server at " + server.adUrl());

		// Set before the activity is built, because onCreate already starts both downloads.
		setAdServer(server);

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		waitFor(() -> activity.banner.getVisibility() == View.VISIBLE);
		WebView bannerPage = finishPages(activity.banner);
		System.out.println("banner shown: " + (activity.banner.getVisibility() == View.VISIBLE)
				+ ", page " + shadowOf(bannerPage).getLastLoadDataWithBaseURL().data);

		activity.playButton.performClick();
		// Robolectric records the started intent instead of launching the activity, so the
		// full-screen screen is built from that intent below.
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("the button started " + started.getComponent().getClassName());
		FullScreenAdActivity screen = Robolectric.buildActivity(FullScreenAdActivity.class, started)
				.setup().get();
		// Passing the whole decor view finishes every web view the screen placed, wherever it sits
		// in the tree.
		finishPages(screen.getWindow().getDecorView());
		// Polls until the server has logged at least two tracking hits, so the printout includes
		// them.
		waitFor(() -> server.hits.size() >= 2);
		System.out.println("ad requests: " + server.requests);
		System.out.println("tracking hits: " + server.hits);
		server.stop();
	}
}
