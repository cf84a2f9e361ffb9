/*
 * Builds WebView clients that report page events to an activity through the Handler given at
 * construction. Each callback posts a message whose what field is a Constants code: loading
 * finished, a loading error, a progress change with the percentage in arg1, or a JavaScript alert
 * with its text in obj. One WebViewDefs instance can supply both clients, so a single handler
 * receives events from both. The handler must be non-null before the clients receive callbacks.
 */
package com.jallenia.weddar.Utils;

import android.os.Handler;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 
 * 	The class WebViewDefs provides a common interface for web views in different activities
 *
 */
public class WebViewDefs {
    
	private Handler appHandler = null;
	
	public WebViewDefs(Handler appHandler) {
		this.appHandler = appHandler;
	}
	/**
	 * Creates a web view client with overridden methods for loading the web view client
	 * @return - Returns the WebViewClient
	 */
	public WebViewClient createWebViewClient() {
		
		 return new WebViewClient() {
			  @Override
        	  public void onPageFinished(WebView view, String url) {
			         appHandler.sendEmptyMessage(Constants.MSG_FINISHED_LOADING);
        	  }
		 
		          @Override
		          public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        	  Utils.debugFunc("Doing URL override to ..." + url);
		            
		        	  // Keeps navigation inside the same view, as in Utils.setBrowserSettings.
		        	  view.loadUrl(url);
		            
		        	  // Consume the event
		        	  return true;
		          }
		          
		          
		          @Override
		          public void onReceivedError(WebView view, int errorCode, String 
		        		  description, String failingUrl) {
		        	  Utils.debugFunc("Caught webview error. Error code: " + errorCode + ", " +
		        	  "Description: " + description);
		        	  // Only the message code reaches the handler; the error code and description
		        	  // go to debugFunc, which discards them.
		        	  appHandler.sendEmptyMessage(Constants.MSG_ERROR_LOADING_PAGE);
		          }
    	 
		 };
	}
	/**
	 * Creates a web chrome client that handles storage quotas, geolocation prompts,
	 * progress updates and JavaScript alerts
	 */
	public WebChromeClient createWebChromeClient() {
		return new WebChromeClient() {
			 
			 	@Override
			 	public void onExceededDatabaseQuota(String url, String databaseIdentifier,      long currentQuota, long estimatedSize,
                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
					// Raises the quota to the same constant every time the quota is exceeded,
					// regardless of estimatedSize.
					quotaUpdater.updateQuota(Constants.OPENDB_CACHE_QUOTA); // update to 3 MB
					Utils.debugFunc("INCREASED OPEN DB SIZE QUOTA");
				}		
		 
			 
			    @Override
			    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			       super.onGeolocationPermissionsShowPrompt(origin, callback);
			       // Answers every origin with allow=false and retain=false, so geolocation is
			       // denied and the decision is not remembered, and the same origin is asked again
			       // next time.
			       callback.invoke(origin, false, false);
		        }
			    
			 	@Override
			 	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
						WebStorage.QuotaUpdater quotaUpdater) {
					
					// 3 * 1024 * 1024 is 3,145,728 bytes, granted whatever spaceNeeded asks for.
					quotaUpdater.updateQuota(3 * 1024 * 1024); // update to 3 MB
					Utils.debugFunc("INCREASED APP CACHE SIZE QUOTA");
				}
		 
			 
			  @Override
			  public void onProgressChanged(WebView view, int newProgress) 
			   {
			    	Message msg = new Message();
			    	// newProgress runs from 0 to 100.
			    	msg.arg1 = newProgress;
			    	msg.what = Constants.MSG_PROGRESS_CHANGED;
			    	appHandler.sendMessage(msg);
			   }
			  
		 		@Override
		 		public boolean onJsAlert(WebView view, String url, String message,
		 				JsResult result) {
					 Message msg = new Message();
					 msg.obj = message;
		 			 	msg.what = Constants.MSG_JS_MESSAGE;
		 			 	appHandler.sendMessage(msg); // Notify the main thread
		 			 	// Confirming the result and returning true marks the alert as handled, so
		 			 	// the WebView shows no dialog of its own and the page script resumes; the
		 			 	// text is shown only if the handler does so.
		 			 	result.confirm();
		 			 	return true;
		 		}			   
		 };
	 }
    
}
