/*
 * Builds a vertical layout holding a banner ad view, a full-screen ad view and a button, and makes
 * the activity the listener of both views. Both downloads start once the layout is set, and the
 * button asks the full-screen view to play its downloaded ad. Every ad event comes back through
 * onAdEvent. That method tells the sender by comparing the event's view against the two fields,
 * then prints the event.
 */
package com.norvivia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norvivia.AdView;
import com.norvivia.NorviViaAdListener;
import com.norvivia.NorviViaAdType;
import com.norvivia.NorviViaAdView;
import com.norvivia.NorviViaEventCode;

/**
 * The host app's part: a banner, and a button that plays a full-screen ad. Each event is printed.
 */
public class ExampleActivity extends Activity implements NorviViaAdListener {
	/**
	 * Package-private so ExampleMain can read the views and the button of the built activity.
	 */
	NorviViaAdView banner;
	NorviViaAdView fullscreen;
	Button playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		banner = new NorviViaAdView(this, NorviViaAdType.BANNER, "banner-space");
		banner.setAppId("example-app");
		banner.setNorviViaAdListener(this);
		layout.addView(banner);
		fullscreen = new NorviViaAdView(this, NorviViaAdType.FULLSCREEN, "fullscreen-space");
		fullscreen.setAppId("example-app");
		fullscreen.setNorviViaAdListener(this);
		layout.addView(fullscreen);
		playButton = new Button(this);
		playButton.setText("Play full-screen ad");
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				fullscreen.playFullscreenAd();
			}
		});
		layout.addView(playButton);
		setContentView(layout);
		// The downloads start only after setContentView, so both views are already in the window's
		// layout when an ad arrives.
		banner.downloadAd();
		fullscreen.downloadAd();
	}

	public void onAdEvent(AdView adView, NorviViaEventCode code) {
		// Compares by identity: events from either view name that view, and any other sender
		// counts as the full-screen ad.
		String from = adView == banner ? "banner" : adView == fullscreen ? "full-screen view" : "full-screen ad";
		System.out.println("event: " + code + " from the " + from);
	}
}
