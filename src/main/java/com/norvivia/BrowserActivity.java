/*
 * Builds an in-app browser screen entirely in code: a horizontal progress bar on top, a weighted
 * AdWebView in the middle, and a bottom toolbar of image buttons for back, forward, refresh or
 * cancel, open externally, and close, plus a logo. The page to show comes from the "url" intent
 * extra. The web view reports page events through the BrowserListener callbacks, which show or
 * hide the progress bar, swap the refresh and cancel buttons, and enable back and forward from the
 * view's history. The ids assigned during construction link the two halves, since every callback
 * finds its views again with findViewById.
 */
package com.norvivia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class BrowserActivity extends Activity implements View.OnClickListener,
		BrowserListener {

	/**
	 * Assigned inside the construction block and then re-read by id after it; finish and onDestroy
	 * use it to clear and release the view.
	 */
	private AdWebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setContentView below, because Android refuses window features once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			BrowserActivity browserActivity = this;

			// 设置整个android页面为自己创建的View
			LinearLayout layoutMax = new LinearLayout(browserActivity);
			layoutMax.setOrientation(LinearLayout.VERTICAL);
			layoutMax.setBackgroundColor(Color.WHITE);
			browserActivity.setContentView(layoutMax);

			// The horizontal style with a max of 100 lets the 0 to 100 values from
			// onProgressChanged show as a filling bar; its id is how the page callbacks find it.
			ProgressBar progressBar = new ProgressBar(browserActivity,
					null,
					android.R.attr.progressBarStyleHorizontal);
			progressBar.setMax(100);
			progressBar.setId(R.id.browser_roll_bar);
			layoutMax.addView(progressBar, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// 生成WebView对象
			browserActivity.webView = new AdWebView(browserActivity,
					null, null, AdView.PUBLIC_TEST_MODE);
			browserActivity.webView.setId(R.id.browser_webview);
			
			// 建立WebView对象所在的布局
			LinearLayout webLayout = new LinearLayout(browserActivity);
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// Weight 1 lets the web area take all the height left over after the wrap-content
			// progress bar and toolbar.
			params1.weight = 1f;
			// 加入WebView对象
			webLayout.addView(browserActivity.webView, params1);
			// 加入WebView对象所在的布局
			layoutMax.addView(webLayout, params1);

			// The toolbar row is split into a button strip with weight 1, which fills the
			// remaining width, and a wrap-content logo area aligned to the bottom.
			LinearLayout linearLayout = new LinearLayout(browserActivity);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setBackgroundDrawable(AdFileManager.loadDrawable(
					browserActivity, "browser_bg.png"));
			layoutMax.addView(linearLayout);

			LinearLayout linearLayoutButtons = new LinearLayout(browserActivity);
			LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lineParams.weight = 1f;
			linearLayout.addView(linearLayoutButtons, lineParams);
			LinearLayout linearLayoutLogo = new LinearLayout(
					browserActivity);
			LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			logoParams.gravity = Gravity.BOTTOM;
			linearLayout.addView(linearLayoutLogo, logoParams);

			ImageView imageView = new ImageView(browserActivity);
			// 设置按钮大小
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					72, 50);
			// 获取屏幕宽度类型图片大小也按照屏幕宽度不同更新
			int page_width = AdFileManager.getInstance().getScreenWidth(browserActivity);
			// Each array lists a button's state images in order; createButton shows index 1 first,
			// so every array needs at least two entries, and back and forward carry a third image.
			String[] BUTTON_ISM_PRE = null;
			String[] BUTTON_ISM_NEXT = null;
			String[] BUTTON_ISM_REFRESH = null;
			String[] BUTTON_ISM_CANCEL = null;
			String[] BUTTON_ISM_GOOGLE = null;
			String[] BUTTON_ISM_BACK = null;

			// Screen width picks the asset set: above 400 the _480 images with 72x50 buttons,
			// otherwise the _240 images with 42x30 buttons.
			if (page_width > 400) {
				BUTTON_ISM_PRE = new String[] {
						"pre_focus_480.png", "pre_enable_480.png",
						"pre_disable_480.png" };
				BUTTON_ISM_NEXT = new String[] {
						"next_focus_480.png", "next_enable_480.png",
						"next_disable_480.png" };
				BUTTON_ISM_REFRESH = new String[] {
						"refresh_1_480.png", "refresh_2_480.png" };
				BUTTON_ISM_CANCEL = new String[] {
						"cancel_1_480.png", "cancel_2_480.png" };
				BUTTON_ISM_GOOGLE = new String[] { "jump_1_480.png",
						"jump_2_480.png" };
				BUTTON_ISM_BACK = new String[] {
						"finish_focus_480.png", "finish_default_480.png" };
				Bitmap logoBitmap = BitmapFactory.decodeStream(AdFileManager
						.openAsset(browserActivity, "browser_logo_480.png"));
				logoParams.leftMargin = 5;
				imageView.setImageBitmap(logoBitmap);
				linearLayoutLogo.addView(imageView, 84, 17);
			} else {
				BUTTON_ISM_PRE = new String[] {
						"pre_focus_240.png", "pre_enable_240.png",
						"pre_disable_240.png" };
				BUTTON_ISM_NEXT = new String[] {
						"next_focus_240.png", "next_enable_240.png",
						"next_disable_240.png" };
				BUTTON_ISM_REFRESH = new String[] {
						"refresh_1_240.png", "refresh_2_240.png" };
				BUTTON_ISM_CANCEL = new String[] {
						"cancel_1_240.png", "cancel_2_240.png" };
				BUTTON_ISM_GOOGLE = new String[] { "jump_1_240.png",
						"jump_2_240.png" };
				BUTTON_ISM_BACK = new String[] {
						"finish_focus_240.png", "finish_default_240.png" };

				params2 = new RelativeLayout.LayoutParams(42, 30);

				Bitmap logoBitmap = BitmapFactory.decodeStream(AdFileManager
						.openAsset(browserActivity, "browser_logo_240.png"));
				logoParams.bottomMargin = 3;
				logoParams.leftMargin = 7;
				imageView.setImageBitmap(logoBitmap);
				// The logo scales in whole steps of width / 240: any width from 240 to 400 gives a
				// factor of 1 and a 30x11 logo, while a width under 240 gives 0 and a zero-size
				// logo.
				linearLayoutLogo.addView(imageView, 30 * (page_width / 240),
						11 * (page_width / 240));
			}

			// 单独增加button容器，并设置weight
			params2.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Back and forward start disabled and are only enabled later by
			// updateNavigationButtons, from the web view's history.
			linearLayoutButtons
					.addView(browserActivity.createButtonContainer(
							R.id.browser_pre, BUTTON_ISM_PRE, false,
							params2));
			linearLayoutButtons
					.addView(browserActivity.createButtonContainer(
							R.id.browser_next, BUTTON_ISM_NEXT, false,
							params2));

			// 生成刷新和取消按钮容器
			RelativeLayout exchangeButton = new RelativeLayout(
					browserActivity);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			lParams.weight = 1f;
			// 设置容器的weight
			exchangeButton.setLayoutParams(lParams);
			// 添加刷新和取消按钮
			exchangeButton.addView(browserActivity.createButton(
					R.id.browser_refresh, BUTTON_ISM_REFRESH, true,
					View.GONE), params2);
			exchangeButton.addView(browserActivity.createButton(
					R.id.browser_cancel, BUTTON_ISM_CANCEL, true,
					View.VISIBLE), params2);
			linearLayoutButtons.addView(exchangeButton);

			// Open externally and close are created enabled and no code here disables them.
			linearLayoutButtons
					.addView(browserActivity.createButtonContainer(
							R.id.browser_home, BUTTON_ISM_GOOGLE, true,
							params2));
			linearLayoutButtons
					.addView(browserActivity.createButtonContainer(
							R.id.browser_close, BUTTON_ISM_BACK, true,
							params2));
		} catch (Exception e) {
			// Any failure while building the layout shows a toast and finishes the activity.
			e.printStackTrace();
			Toast.makeText(BrowserActivity.this, "资源设置有问题", Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		// 初始化webView对象
		webView = (AdWebView) findViewById(R.id.browser_webview);
		webView.listener = this;

		// webview采用 网页适配显示
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVisibility(View.VISIBLE);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.getSettings().setDefaultFixedFontSize(2);
		webView.getSettings().setBuiltInZoomControls(true);
		// Scrolling is enabled sideways only, with no vertical scroll bar.
		webView.setHorizontalScrollbarOverlay(false);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(false);

		// 读取intent传过来的url信息并显示
		try {
			// If reading the extra or loading it throws, only a toast is shown and the activity
			// stays open.
			String url = getIntent().getStringExtra("url");
			webView.loadUrl(url);
		} catch (Exception e) {
			Toast.makeText(BrowserActivity.this, "此页面无法显示", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 为参数指定的按钮创建一个容器，并对按钮进行均匀设置
	 * 
	 * @param buttonId
	 *            指定的按钮ID
	 * @param allow
	 *            是否允许使用
	 */
	private View createButtonContainer(int buttonId, String[] drawables,
			boolean allow, RelativeLayout.LayoutParams rules) {
		// Wraps one button in a RelativeLayout that fills the parent with weight 1, so every cell
		// in the strip gets an equal share of its width, and the passed rules centre and size the
		// button in that cell.
		RelativeLayout relativeLayout = new RelativeLayout(this);
		// 添加指定按钮
		relativeLayout.addView(
				this.createButton(buttonId, drawables, allow, View.VISIBLE),
				rules);

		// 设置指定容器的weight
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams1.weight = 1f;
		relativeLayout.setLayoutParams(layoutParams1);
		return relativeLayout;
	}

	/**
	 * 创建参数指定的按钮，并加载其各状态的图片
	 * 
	 * @param buttonId
	 *            指定的按钮ID
	 * @param allow
	 *            是否允许使用
	 */
	private View createButton(int buttonId, String[] drawables, boolean allow,
			int visible) {
		StateImageView button = new StateImageView(this);
		button.setId(buttonId);
		// Decodes every listed asset into stateBitmaps in array order; apart from index 1 being
		// shown first, how each index maps to a state is up to StateImageView.
		button.stateBitmaps = new Bitmap[drawables.length];
		for (int i = 0; i < drawables.length; i++) {
			button.stateBitmaps[i] = BitmapFactory.decodeStream(AdFileManager.openAsset(
					button.getContext(), drawables[i]));
		}
		// 默认显示第二张图片
		button.showBitmap(button.stateBitmaps[1]);
		// All buttons share this activity as their click listener, and onClick tells them apart by
		// the id set above.
		button.setOnClickListener(this);
		button.setEnabled(allow);
		button.setVisibility(visible);
		return button;
	}

	@Override
	public void finish() {
		// 清除caches
		webView.clearCache(true);
		webView.clearHistory();
		super.finish();
	}

	@Override
	public void onClick(View v) {
		// 按钮的处理方式
		switch (v.getId()) {
		case R.id.browser_pre:
			webView.goBack();
			break;
		case R.id.browser_next:
			webView.goForward();
			break;
		case R.id.browser_refresh:
			webView.reload();
			break;
		case R.id.browser_home:
			// Passes the current URL to whatever app handles ACTION_VIEW; if no page has loaded,
			// getUrl is null and nothing happens, and a failure to start the other app only shows
			// a toast.
			String url = webView.getUrl();
			if (url != null) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(BrowserActivity.this, "此页面不支持GOOGLE浏览器",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.browser_close:
			finish();
			break;
		case R.id.browser_cancel:
			webView.stopLoading();
			break;
		default:
			break;
		}
	}

	@Override
	public final void onPageFinished() {
		// 重置pre和next按钮
		this.updateNavigationButtons();
		// 关闭roll_bar
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.browser_roll_bar);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public final boolean isNavigationBlocked() {
		// Always returns false to the web view.
		return false;
	}

	@Override
	public final void onPageStarted() {
		// 关闭刷新按钮，打开取消按钮
		StateImageView refreshButton = (StateImageView) findViewById(R.id.browser_refresh);
		// Cancel is only shown when the refresh button was found.
		if (refreshButton != null) {
			refreshButton.setVisibility(View.GONE);
			StateImageView cancelButton = (StateImageView) findViewById(R.id.browser_cancel);
			if (cancelButton != null) {
				cancelButton.setVisibility(View.VISIBLE);
			}
		}

		// 打开roll_bar
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.browser_roll_bar);
		// Resets the bar to 0 so a new load does not start from the last page's progress.
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onPageUpdated() {
		// 重置pre和next按钮
		this.updateNavigationButtons();
	}

	private void updateNavigationButtons() {
		// Each lookup returns early on null, so a missing button skips itself and every later
		// step; the order is back, next, refresh, cancel, and it ends with refresh shown and
		// cancel hidden, the reverse of onPageStarted.
		StateImageView preButton = (StateImageView) findViewById(R.id.browser_pre);
		if (preButton == null) {
			return;
		}
		preButton.setEnabled(webView.canGoBack());

		StateImageView nextButton = (StateImageView) findViewById(R.id.browser_next);
		if (nextButton == null) {
			return;
		}
		nextButton.setEnabled(webView.canGoForward());

		StateImageView refreshButton = (StateImageView) findViewById(R.id.browser_refresh);
		if (refreshButton == null) {
			return;
		}
		refreshButton.setVisibility(View.VISIBLE);
		StateImageView cancelButton = (StateImageView) findViewById(R.id.browser_cancel);
		if (cancelButton == null) {
			return;
		}
		cancelButton.setVisibility(View.GONE);
	}

	@Override
	public final void onProgressChanged(int progress) {
		ProgressBar progressBar = (ProgressBar) this
				.findViewById(R.id.browser_roll_bar);
		// The value is shown against the max of 100 set at creation, so 45 fills 45 percent of the
		// bar.
		progressBar.setProgress(progress);
	}

	@Override
	protected void onDestroy() {
		// The null check covers a web view that was never assigned; destroy releases it before the
		// activity goes.
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}

	@Override
	public final void onReceivedTitle(String title) {
		// Copies the page title onto the activity.
		this.setTitle(title);
	}
}
