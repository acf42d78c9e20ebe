/*
 * Shows one cached ad full screen. The ad data comes from NorviViaAdView.adCache, keyed by the
 * "SPACE_ID" intent extra; HTML ads load their entry page from the ad directory, and image ads are
 * placed in an HTML template from the "1.txt" asset, both inside a touch-aware web view. A shared
 * scheduler closes the screen after AdSpec.duration seconds, a close button sits at the top right,
 * and a logo may be added at the bottom left. A touch runs the ad's click action and logs it, and
 * when focus returns after that click the activity finishes with RESULT_CODE.
 */
package com.norvivia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FullScreenAdActivity extends Activity {
	/**
	 * Starts as the ad's folder under the ad directory; for HTML ads the entry page name is
	 * appended, and for image ads the path itself is the image file.
	 */
	private String cachePath = "";

	AdData adInfo;

	/**
	 * Set by the first ACTION_DOWN; onWindowFocusChanged uses it to close once the user comes
	 * back.
	 */
	boolean clicked = false;

	private String spaceId;

	private ImageView fullImageView;

	private int playbackPosition;

	private AdWebView webView;

	private RelativeLayout adContainer;

	private RelativeLayout contentLayout;

	FrameLayout rootLayout;

	private VideoView videoView;

	/**
	 * Gates the TextLogView overlay that is added at the end of onCreate.
	 */
	private boolean showOverlay = false;

	int logTextColor = Color.RED;

	ArrayList<String> debugLog = new ArrayList<String>();
	
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		rootLayout = new FullScreenFrameLayout(this, this);
		rootLayout.setVisibility(View.INVISIBLE);

		contentLayout = new RelativeLayout(this);
		rootLayout.setBackgroundColor(Color.BLACK);
		contentLayout.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		adContainer = new RelativeLayout(this);
		adContainer.setBackgroundColor(Color.RED);
		RelativeLayout.LayoutParams rpContainer = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rpContainer.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentLayout.addView(adContainer, rpContainer);

		spaceId = getIntent().getStringExtra("SPACE_ID");
		// Looks the ad up by space id; a missing entry ends the activity before any ad view is
		// built.
		adInfo = NorviViaAdView.adCache.get(spaceId);
		clicked = false;

		if (adInfo == null) {
			finish();
		} else {
			String prefix = adInfo.getFileName();
			cachePath = AdFileManager.getInstance().getAdDir(this) + "/" + prefix;
			
			webView = new FullScreenTouchAdView(this, this, adInfo);
			webView.listener = new FullScreenAdListener(this);
			webView.clearCache(true);
			webView.clearHistory();

			RelativeLayout.LayoutParams rpBrows = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			adContainer.addView(webView, rpBrows);

		}

		if (adInfo == null) {
			finish();
			return;
		}

		// Only ads whose "type" attribute is "fullscreen" and whose AdType is Html or Image are
		// shown; every other combination finishes at once.
		if (adInfo.adAttributes.get("type").equals("fullscreen")) {
			if (adInfo.type == AdType.Html) {
				this.cachePath += "/" + AdFileManager.getInstance().findFile(this.cachePath, adInfo.type.getEntryPage());
				webView.loadUrl("file://" + this.cachePath);

				AdSpec si = adInfo.getBestImage();
				webView.setInitialScale((int) (si.scale * 100.0));
				debugLog.add("html scaling=" + si.scale * 100.0);
				debugLog.add("webView.scaling=" + webView.getScale());
				this.scheduleFinish(savedInstanceState, AdSpec.duration);

			} else if (adInfo.type == AdType.Image) {
				AdSpec spec = adInfo.getBestImage();
				if (spec != null) {
					// Decoding the file checks that it is a readable image; the bitmap is recycled
					// at once because the template refers to the file by path, and a failed decode
					// finishes the activity.
					Bitmap b = BitmapFactory.decodeFile(this.cachePath);
					if (b != null) {
						b.recycle();
						InputStream is = null;
						String html = null;
						boolean read = false;
						try {
							is = AdFileManager
									.openAsset(this, "1.txt");
							html = AdFileManager.readString(is);
							read = true;
						} catch (Exception e) {
							this.finish();
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (read) {
							String path = "file:///" + cachePath;
							html = html.replace("[IMAGE]", path);
							webView.loadDataWithBaseURL("about:blank", html,
									"text/html", "utf-8", null);
						}

					} else {
						this.finish();
					}
					this.scheduleFinish(savedInstanceState, AdSpec.duration);
				}
			} else {
				this.finish();
			}
		} else {
			this.finish();
		}

		int width = AdFileManager.getInstance().getScreenWidth(
				this);
		int deviceType = AdFileManager.getInstance().getDeviceType(this);
		String fileName;

		ImageButton closeButton = new ImageButton(this);

		int w = 0;
		// Close button size in pixels: for device type 0, width 240 gives 20 with the 20x20 image,
		// width 480 gives 30, and any other width gives 25, both with the 25x25 image; any other
		// device type gives 50 with the 50x50 image.
		if (deviceType == 0) {
			if (width == 240) {
				w = 20;
				fileName = "close_20x20.png";
			} else if (width == 480) {
				w = 30;
				fileName = "close_25x25.png";
			} else {
				w = 25;
				fileName = "close_25x25.png";

			}
		} else {
			w = 50;
			fileName = "close_50x50.png";
		}

		closeButton
				.setBackgroundDrawable(AdFileManager.loadDrawable(this, fileName));
		closeButton.setOnClickListener(new CloseClickListener(this));

		RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(w, w);
		rp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rp2.setMargins(0, 5, 5, 0);

		contentLayout.addView(closeButton, rp2);
		
		if(adInfo.adExtras != null){
			if (!adInfo.adExtras.style.equals("none")) {
			}
		}

		// add logo
		int logoWidth = 0;
		int logoHeight = 0;

		// The logo is added only for enabled ads without a directLink, aligned bottom left in its
		// own layout; on device type 0, widths 240 and 320 get fixed sizes of 76x13 and 102x18
		// with the smaller image, and all other cases wrap the larger image.
		if (adInfo.enabled) {
			if (adInfo.directLink == null) {

				fullImageView = new AdImageView(this, this);

				fileName = "";
				double screenWidth = AdFileManager.getInstance().getScreenWidth(
						this);
				if (deviceType == 0) {
					fileName = "full_480x800.png";
					logoHeight = LayoutParams.WRAP_CONTENT;
					logoWidth = LayoutParams.WRAP_CONTENT;
					if (screenWidth == 240) {
						logoWidth = 76;
						logoHeight = 13;
						fileName = "full_320x480.png";
					} else if (screenWidth == 320) {
						logoWidth = 102;
						logoHeight = 18;
						fileName = "full_320x480.png";
					}
				} else {
					fileName = "full_480x800.png";
					logoHeight = LayoutParams.WRAP_CONTENT;
					logoWidth = LayoutParams.WRAP_CONTENT;
				}
				Drawable drawable = AdFileManager.loadDrawable(this, fileName);

				fullImageView.setBackgroundDrawable(drawable); // 设置图片

				RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
						logoWidth, logoHeight);
				layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.TRUE);
				layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
						RelativeLayout.TRUE);

				RelativeLayout rl = new RelativeLayout(this);
				rl.addView(fullImageView, layoutParams2);

				adContainer.addView(rl);
			}
		}

		rootLayout.addView(contentLayout, new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setContentView(rootLayout);

		// The impression is logged only on first creation, so an activity recreated from saved
		// state does not count it twice.
		if (savedInstanceState == null) {
			NorviViaAdView.sendImpressAdLog(null,	adInfo);
		}

		if (showOverlay) {
			TextLogView logView = new TextLogView(this, this);
			rootLayout.addView(logView);
		}
	}

	/**
	 * The scheduler is static, so all instances share its three threads.
	 */
	private static ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(3);

	// 设置定制时间跳回
	private void scheduleFinish(Bundle savedInstanceState, String ds) {
		// The duration is a decimal number of seconds; null or text that cannot be parsed falls
		// back to 5.0, and "2.5" schedules CloseTask after 2500 ms. Nothing is scheduled when
		// restoring from saved state.
		if(ds == null){
			ds = "5.0";
		}
		double dl = 5.0;
		try {
			dl = Double.parseDouble(ds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (savedInstanceState == null) {
			scheduler.schedule(new CloseTask(this),
					(long) (dl * 1000), TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on NoOpAction ads get the default handling; otherwise ACTION_DOWN marks the ad
		// as clicked, runs the action if there is one, stops any video and logs a click, while
		// other events are passed on but still reported as consumed.
		AdAction action = adInfo.clickTarget;
		if (action instanceof NoOpAction) {
			Log.v("FullScreenAdActivity", action.getClass().getName());
			return super.onTouchEvent(event);
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// go back to caller
				clicked = true;

				if (action != null) {
					action.perform(this, adInfo);
				}
				if (videoView != null) {
					videoView.stopPlayback();
				}
				NorviViaAdView.sendClickAdLog(null, adInfo);
			} else {
				super.onTouchEvent(event);
			}
			return true;
		}
	}

	@Override
	public void finish() {
		// RESULT_CODE is set on every call to finish, whatever path leads there.
		setResult(AdView.RESULT_CODE);
		webView = null;
		super.finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// After the click action has taken the user elsewhere, regaining focus means they came
		// back, so the ad closes.
		if (clicked && hasFocus) {
			// go back if clicked
			finish();
		} else {
			super.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	protected void onPause() {
		if (videoView != null) {
			videoView.pause();
			// Saves the position on pause so onResume can seek back to it; onResume then sets it
			// to -1 to mark it as used.
			playbackPosition = videoView.getCurrentPosition();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (videoView != null && playbackPosition >= 0) {
			videoView.seekTo(playbackPosition);
			videoView.start();
			playbackPosition = -1;
		}
		super.onResume();
	}

}
