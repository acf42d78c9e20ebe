/*
 * Hosts one ad space: the id comes from the constructor argument or, failing that, from manifest
 * meta-data, and a container is sized from a 50-pixel-high, 320-wide banner scaled to the screen.
 * For a banner, downloadAd and later window-visibility changes schedule an AdRefreshTask on a
 * private single-thread executor, and scheduleRefresh drops the request while the window is hidden
 * or refresh is off. For a fullscreen type, playFullscreenAd takes the ad for this space from the
 * static adCache and starts FullScreenAdActivity once per download. The static helpers send
 * tracking URLs on the shared scheduler and post listener events through eventHandler, so worker
 * threads can call them.
 */
package com.norvivia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NorviViaAdView extends RelativeLayout implements AdView {
	protected AdRequester config;
	protected boolean testMode=false;//default no test mode
	protected int serviceId=1;
	protected NorviViaAdType adType;
	private boolean canRefresh=true;
	protected String appId=null;
	/**
	 * Set by downloadAd; until then a window becoming visible does not start a refresh.
	 */
	private boolean adRequested=false;
	boolean adLoading=false;
	/**
	 * Mirrors the last onWindowVisibilityChanged value; scheduleRefresh refuses to schedule while
	 * it is false.
	 */
	boolean windowVisible=false;
	RelativeLayout adContainer;
	NorviViaAdListener listener;
	private boolean refreshEnabled=true;
	
	boolean adLoaded=true; //默认为已加载
	private int bannerHeight;
	private ScheduledFuture refreshFuture;
	/**
	 * Static, so the last fullscreen view to set a listener replaces it for every fullscreen view.
	 */
	protected static NorviViaAdListener fullscreenListener;
	private ScheduledExecutorService refreshExecutor;  //排定任务的实现方法
	AdBannerLoader bannerLoader;

	protected final Handler handler = new Handler();

	protected long updateInterval = 30;  //广告自动更新的时间（秒）

	protected String spaceId = null;

	/**
	 * Shared by all views and by ShareActivity for tracking and share requests, each scheduled
	 * with zero delay.
	 */
	static protected ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5); // 排定工作

	/**
	 * Keyed by space id and shared across views; ShareActivity and playFullscreenAd read the ad
	 * for their space from here.
	 */
	static HashMap<String, AdData> adCache = new HashMap<String, AdData>();
	private long lastRequestTime=0; 


	private static Handler eventHandler = new Handler();

	public NorviViaAdView(Activity activity, NorviViaAdType type, String id) {
		super(activity);
		// An explicit id wins; a null id falls back to the manifest lookup, which may itself
		// return null and leave downloadAd doing nothing.
		spaceId=id!=null?id:getAdSpace(activity);
		adType=type;
		config=new AdRequester(this);
		new AdCache().cleanExpired(this.getContext());
		// set up a container for the AdView.
		RelativeLayout layout = new RelativeLayout(this.getContext());
		adContainer = new RelativeLayout(this.getContext());
		LayoutParams params=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(layout,params);
		// Banner height is 50 scaled by width/320, and widths of 640 or more are also scaled by
		// 0.75: width 240 gives 37, 480 gives 75, 720 gives 84.
		int screenWidth= AdFileManager.getInstance().getScreenWidth(getContext());
		if(screenWidth<320){
			bannerHeight=(int) (50*(screenWidth/320.0));
		}else{
			bannerHeight=(int) (50*(screenWidth/320.0)*(screenWidth>=640?0.75:1));
		}
		RelativeLayout.LayoutParams adContainerParams;
		adContainerParams = new LayoutParams(screenWidth,bannerHeight);
		layout.addView(adContainer,adContainerParams);
		// Starts hidden; nothing in this class makes it visible again.
		setVisibility(View.GONE);
		// Only banners get a loader, seeded with whatever ad is cached for this space, which may
		// be null.
		if(adType==NorviViaAdType.BANNER){
			//这里查询缓存中是否已经存在广告
			bannerLoader =new AdBannerLoader(this.getContext(),this , 
					adCache.get(this.spaceId), 0);
			bannerLoader.listenerAdapter=new AdListenerAdapter(this);
		}
	}


	/**
	 * The activity's own SPACE_ID wins. Application meta-data is read only when the activity has
	 * none. There SPACE_ID is read as an int, so a bundle without it yields "0".
	 */
	protected String getAdSpace(Context context){
		String ret=null;
		String packageName=context.getPackageName();
		// The context's class name is used as the activity name, so the lookup only finds activity
		// meta-data when the context is the activity itself.
		String activityName=context.getClass().getName();
		PackageManager pm = context.getPackageManager();
		// 先查activity中设置的SPACE_ID，没有则查<application>中设置的SPACE_ID
		try {
			ComponentName componentName = new ComponentName(packageName, activityName);
			ActivityInfo actInfo = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
			Bundle bundle = actInfo.metaData; 
			if(bundle != null && bundle.containsKey("SPACE_ID")){
				return bundle.getString("SPACE_ID");
			}       			
		} catch (NameNotFoundException e) {
			return ret;
		}

		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if (bundle != null) {
				int myspaceid = bundle.getInt("SPACE_ID");
				return Integer.toString(myspaceid);
			}
		} catch (NameNotFoundException e) {
		}
		return ret;
	}

	/*
	 * 当窗口被隐藏或者重新显示时调用
	 * 在另一个活动的顶上，或者手动返回之后
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		Log.d("norviVia", "adView onWindowVisibilityChanged:" + visibility);
		boolean visible = (visibility == VISIBLE);
		windowVisible = visible;
		// Restarts loading only for a banner that has been requested and is not already loading;
		// the zero delay refreshes at once.
		if (visible&&!adLoading && adRequested&&this.adType==NorviViaAdType.BANNER) {
			adLoading = true;
			scheduleRefresh(new AdRefreshTask(this), 0);
		}
	}


	/**
	 * Each impression URL gets the tracking parameters appended and is sent as its own task; a
	 * null ad sends no event and no log.
	 */
	protected static void sendImpressAdLog(AdView target, AdData ad) {
		if (ad == null) return;
		onEvent(target, NorviViaEventCode.adWillDisplay);
		ArrayList<String> urls = ad.tracks.impressionUrls;
		for(String imp: urls){
			imp=AdFileManager.appendParams(imp, AdFileManager.getTrackingParams());
			NorviViaAdView.scheduler.schedule(new LogSendTask(imp), 0, TimeUnit.SECONDS); //发送广告曝光日志信息
		}
	}

	/**
	 * Works like sendImpressAdLog, with the interact event and the click URLs.
	 */
	protected static void sendClickAdLog(AdView target, AdData ad) {
		if (ad == null) return;
		onEvent(target, NorviViaEventCode.AdWillInteract);

		ArrayList<String> urls = ad.tracks.clickUrls;
		for(String click: urls){
			click=AdFileManager.appendParams(click, AdFileManager.getTrackingParams());
			//这里利用LogSendTask来发送广告点击信息
			NorviViaAdView.scheduler.schedule(new LogSendTask(click), 0, TimeUnit.SECONDS);
		}
	}

	/**
	 * When refresh is disabled, adLoading is left as it was; when the window is hidden, adLoading
	 * is cleared so the next visible event can schedule again.
	 */
	protected void scheduleRefresh(Runnable task, long dueTime) {//广告更新方法
		if (!refreshEnabled) return;
		if (!windowVisible) {
			adLoading = false;
			return;
		}

		// Created lazily because onDetachedFromWindow shuts the executor down and nulls it.
		if (refreshExecutor==null) {
			refreshExecutor=Executors.newScheduledThreadPool(1);
		}

		refreshFuture = refreshExecutor.schedule(task, dueTime, TimeUnit.SECONDS);
	}


	/**
	 * Taken off its window, as when its activity is destroyed, the view ends its refresh thread; a
	 * later download makes a new one.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (refreshExecutor!=null) {
			refreshExecutor.shutdownNow();
			refreshExecutor=null;
		}
	}

	@Override
	public void downloadAd() {
		// Both flags are set before the space id check, so with no space id adLoading stays true
		// and the visibility hook schedules nothing.
		this.adRequested = true;
		this.adLoading = true;
		if(spaceId!=null){//未获取SPACE_ID，启动广告会没用
			// Clearing this lets playFullscreenAd launch again after each new download.
			fullScreenLaunched=false;
			if(refreshExecutor==null){
				refreshExecutor=Executors.newScheduledThreadPool(1);
			}
			refreshFuture=refreshExecutor.schedule(new AdRefreshTask(this), 0, TimeUnit.SECONDS);
		}
	}

	@Override
	public void playFullscreenAd() {
		// No cached ad posts downloadError2; a banner view or an ad whose type attribute is
		// "banner" posts adTypeError.
		AdData ad=adCache.get(spaceId);
		if(ad==null){
			onEvent(this, NorviViaEventCode.downloadError2);
			return;
		}
		if(adType==NorviViaAdType.BANNER||ad.adAttributes.get("type").equals("banner")){
			onEvent(this, NorviViaEventCode.adTypeError);
		}else{
			// A second play before the next downloadAd only posts downloadError2.
			if(fullScreenLaunched){
				eventHandler.post(new AdEventPost(this, NorviViaEventCode.downloadError2));
				return;
			}
			fullScreenLaunched=true;
			Intent intent = new Intent();  
			intent.putExtra("SPACE_ID", spaceId);
			intent.setClass(this.getContext(), FullScreenAdActivity.class);
			((Activity)this.getContext()).startActivityForResult(intent,REQUEST_CODE);
		}
	}
	private boolean fullScreenLaunched=false;

	@Override
	public void setNorviViaAdListener(NorviViaAdListener listener) {
		// Banner listeners are per view; the fullscreen listener is the shared static one. Other
		// ad types ignore the call.
		if(this.adType==NorviViaAdType.BANNER){
			this.listener=listener;
		}else if(this.adType==NorviViaAdType.FULLSCREEN){
			fullscreenListener=listener;
		}
	}

	@Override
	public void setTestMode(boolean bt) {
		this.testMode=bt;
	}

	@Override
	public void setUpdateTime(long time) {
		//自动更新时间只接受30到120秒
		if(time<30 || time>120) return;
		this.updateInterval = time;
	}

	@Override
	public void setAppId(String id) {
		this.appId=id;
	}

	public void setServiceId(int id) {
		this.serviceId=id;
		// A nonzero id switches test mode on, but zero never switches it back off.
		if(id!=0)testMode=true;
	}
	@Override
	public void setCacheSize(int size) {
		AdCache.setCacheLimitMb(size);
	}


	protected static void onEvent(AdView target, NorviViaEventCode code) {//通过主线程的handler分发事件
		eventHandler.post(new AdEventPost(target, code));
	}

	@Override
	public void setRefresh(boolean enable) {
		// Only scheduleRefresh checks this flag; downloadAd schedules its first load regardless.
		this.refreshEnabled=enable;
	}

	static void stopLoading(NorviViaAdView view) {
		view.adLoading=false;
	}

	static void markAdNotLoaded(NorviViaAdView view) {
		view.adLoaded=false;
	}

	// 在广告容器的右下角加上标志图片
	static void addBannerLogo(NorviViaAdView view) {
		ImageView logoView=new ImageView(view.getContext());
		int orientation=AdFileManager.getInstance().getOrientation(view.getContext());
		double screenWidth=AdFileManager.getInstance().getScreenWidth(view.getContext());
		String imageName;
		int width;
		int height;
		// Orientation 0 picks the image by screen width, 240 and 320 sharing the smaller one; any
		// other orientation uses the smaller image at a fixed 88x15.
		if(orientation==0){
			if(screenWidth==240){
				imageName="banner_320x480.png";
				width=LayoutParams.WRAP_CONTENT;
				height=LayoutParams.WRAP_CONTENT;
			}else if(screenWidth==320){
				imageName="banner_320x480.png";
				width=LayoutParams.WRAP_CONTENT;
				height=LayoutParams.WRAP_CONTENT;
			}else{
				imageName="banner_480x800.png";
				width=LayoutParams.WRAP_CONTENT;
				height=LayoutParams.WRAP_CONTENT;
			}
		}else{
			imageName="banner_320x480.png";
			width=88;
			height=15;
		}
		// If the asset cannot be read or decoded, the empty ImageView is still added below.
		try {
			byte[] logo=AdFileManager.readBytes(AdFileManager.openAsset(view.getContext(), imageName));
			logoView.setImageBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length));
		} catch (Exception e) {
			e.printStackTrace();
		}
		RelativeLayout.LayoutParams logoParams=new LayoutParams(width,height);
		// Right and bottom alignment pins the logo to the container's bottom-right corner.
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		logoParams.setMargins(5, 0, 0, 0);
		view.adContainer.addView(logoView,logoParams);
	}
}
