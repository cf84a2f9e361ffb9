/*
 * Provides static helpers shared across screens: logging, a connectivity check, the title-bar text
 * and WebView setup. debugFunc discards its message, so debug calls elsewhere cost only the
 * building of their strings, while debugFuncError writes to the Android error log under the tag
 * "weddar". setBrowserSettings turns on storage and cache features gated by SDK level, and keeps
 * every navigation inside the same WebView.
 */
package com.jallenia.weddar.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 
 * 	The class Utils provides utility and helper functions to amongst other the rest of the application.
 *
 */
public class Utils {
    
	/**
	 * Debug logging hook; debug messages are currently discarded.
	 * @param string
	 */
		public static void debugFunc(String string) {
		}
	/**
	 * Prints the string to Log.e
	 * @param string
	 */
		public static void debugFuncError(String string) {
			Log.e("weddar", string);
		}
		
	
		
	/**
	 * Determines whether an internet connection can be established
	 * @param ctx - The Context
	 * @return - True if internet connection established
	 */
	  public static boolean isConnectedToInternet(Context ctx)
	  {
		  
	     // Checks link state only: Wi-Fi counts once the supplicant state is COMPLETED, and
	     // otherwise mobile data must report DATA_CONNECTED. No request is made to confirm that
	     // the internet is actually reachable.
	     TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
	     WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
	     
	     WifiInfo wi = wm.getConnectionInfo();
	     if(wi != null) {
	    	 if(wi.getSupplicantState() == SupplicantState.COMPLETED) {
	    		 return true;
	    	 }
	     }
	     
	     if(tm.getDataState() == TelephonyManager.DATA_CONNECTED) {
	    	 return true;
	     }
	     
	     return false;
	     
	  }
	  /*
	   * Returns a formatted Weddar - version string for the title bar
	   */
	  public static String getApplicationTitle(Context ctx) {
		
		// Stays empty if the package lookup fails, so callers get "" rather than an exception.
		String version = "";
				
		PackageManager manager = ctx.getPackageManager();
		try {
		    PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
		    version = "Weddar - " + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.debugFuncError("Package Name not found error!");
		}

		return version;
	  }
	  /*
	   * Configures a webview to our liking including specification of
	   * handlers for URL loading. 
	   */
	  public static void setBrowserSettings(WebView browser, Context ctx) {
	        WebSettings webSettings = browser.getSettings();
	        webSettings.setSavePassword(true);	        
	        webSettings.setSaveFormData(true);
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setSupportZoom(true);
	        webSettings.setAllowFileAccess(true);
		    try {
		        // Each SDK-gated block has its own try, so an exception in the cache setup does
		        // not skip the database and geolocation setup; exceptions are swallowed silently.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
					webSettings.setAppCacheEnabled(true);
					Utils.debugFunc("Cache dir is: " + 
					ctx.getFilesDir() + "/cache");
					webSettings.setAppCachePath(ctx.getFilesDir() + "/cache");
					// 1024*1024*5 is 5,242,880 bytes.
					webSettings.setAppCacheMaxSize(1024*1024*5);
					webSettings.setDomStorageEnabled(true);
				}
		    } catch (Exception e) {
		    }
		    try {
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
					webSettings.setDatabaseEnabled(true);
					webSettings.setDatabasePath(ctx.getFilesDir() + "/databases");
					webSettings.setGeolocationEnabled(true);
					webSettings.setGeolocationDatabasePath(ctx.getFilesDir() + "/app_geolocation");	
				}
		    } catch (Exception e) {
		    }
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	        browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	        browser.setWebViewClient(new WebViewClient() {
		          @Override
		          public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        	  Utils.debugFunc("Doing URL override to ..." + url);
		            
		        	  // Loading the URL in the same view and returning true keeps every link
		        	  // inside this WebView instead of passing it to another app.
		        	  view.loadUrl(url);
		            
		        	  // Consume the event
		        	  return true;
		          }
		          
	        });

	  }
	
}
