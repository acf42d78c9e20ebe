/*
 * Declares the contract for an ad view: request and result codes and mode constants shared with
 * the activities, plus setters that configure timing, test mode, app id, listener, cache size and
 * refresh before ads are downloaded and shown.
 */
package com.norvivia;

public interface AdView {
	
	/**
	 * REQUEST_CODE pairs with RESULT_CODE, which FullScreenAdActivity.finish sets as its result on
	 * every exit.
	 */
	public static final int REQUEST_CODE = 0xff0011;
	
	public static final int RESULT_CODE = 0xff0012;
	
	/**
	 * Mode values taken by the AdWebView constructor; BrowserActivity builds its view with
	 * PUBLIC_TEST_MODE.
	 */
	public static final int FORM_MODE = 0;
	
	public static final int INSIDE_TEST_MODE = 1;
	
	public static final int PUBLIC_TEST_MODE = 2;
	
	public void setUpdateTime(long updateTime);

	/**
	 * Sets whether the ads run in test mode.
	 * @param testMode the property is set to true/false
	 */
	public void setTestMode(boolean testMode);

	/**
	 * Download the ads from the servers, and save them to local. 
	 * This method can be called manually to make the speed of showing ads faster. 
	 */
	public void downloadAd();

	
	/**
	 * This method can be called manually to display the full screen ads.
	 * During calling method to display, the ads need to be downloaded successfully, 
	 * otherwise, the ads will not be displayed.
	 */
	public void playFullscreenAd();

	/**
	 * This method can be called to set the NorviViaAdListener.
	 * @param listener NorviViaAdListener
	 */
	public void setNorviViaAdListener(NorviViaAdListener listener);
	
	public void setAppId(String str);

	/**
	 * This property is used to set the capacity of caches.
	 * @param size the value of cache's capacity.
	 */
	public void setCacheSize(int size);

	/**
	 * This property is used to set whether or not to refresh the ads automatically.
	 * @param b the property is set to true/false.
	 */
	public void setRefresh(boolean b);
	
}
