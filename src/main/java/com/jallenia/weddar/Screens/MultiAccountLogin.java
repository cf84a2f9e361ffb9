/*
 * Links a Twitter or Facebook account to the logged-in user through a web login shown in a
 * WebView. onCreate checks the requested account type and loads that network's login page with the
 * current user token. The handler receives page events from WebViewDefs, shows progress, and on a
 * login callback page injects JavaScript that returns the page HTML to JSinterface.getHTML.
 * getHTML extracts four values from the HTML, turns sharing on for the network that was logged
 * into and closes the activity. The volatile handOver flag is shared between the UI thread, which
 * sets it, and the JavaScript thread, which consumes it.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.Utils.WebViewDefs;

public class MultiAccountLogin extends Activity {
	
	/**
	 * Values for loginType, which the handler derives from the URL of each loaded page.
	 */
	static final int NO_LOGIN = 0;
	static final int LOGIN_FACEBOOK = 1;
	static final int LOGIN_TWITTER = 2;
	static final int LOGIN_WEDDAR_ACCOUNT = 3;

	Handler myHandler;
	WebView browser = null;
	
	// Temporal sync values
	private String weddar_user_token = "";
	/**
	 * Filled by getHTML from the callback page; each stays empty if parsing fails.
	 */
	private String weddar_secret_token = "";
	private String weddar_name = "";
	private String weddar_picture_url = "";
	
	int loginType = NO_LOGIN;
	// Set on an https login callback page, so only that page's HTML is taken by getHTML
	volatile boolean handOver = false;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webpage);
        setProgressBarVisibility(true);
        
        Intent thisIntent = getIntent();
        
        String loginExtra = "";
        
        Utils.debugFunc("Has multi-login?: "+thisIntent.hasExtra("EXTRA_LOGIN_ACCOUNT_TYPE"));
        
        // Without an account type there is nothing to log into, so the activity closes.
        if (thisIntent.hasExtra("EXTRA_LOGIN_ACCOUNT_TYPE")) {
        	loginExtra = thisIntent.getStringExtra("EXTRA_LOGIN_ACCOUNT_TYPE");
        	Utils.debugFunc("Multi-login value: '"+loginExtra+"'");
        }
        else {
        	finish();
        	return;
        }
        
        // An account that is already linked closes the activity before any page loads.
        if (loginExtra.equals("twitter")) {
        	if (Preferences.getIsLoogedInTwitter(this)) {
        		Utils.debugFunc("Already logged in to Twitter, changing state of sharing");
        		finish();
        		return;
        	}
        }
        else if (loginExtra.equals("facebook")) {
        	if (Preferences.getIsLoogedInFacebook(this)) {
	    		Utils.debugFunc("Already logged in to Facebook, changing state of sharing");
	    		finish();
	    		return;
	    	}
        }
        // Created before WebViewDefs, which is given this handler to post page events to.
        myHandler = this.createHandler();
        browser = (WebView) findViewById(R.id.wb_mainWebsite);
        Utils.setBrowserSettings(browser, this);
        
        WebViewDefs wbdefs = new WebViewDefs(myHandler);
        // If this throws, setup continues without a chrome client.
        try {
        	browser.setWebChromeClient(wbdefs.createWebChromeClient());
        } catch (Exception e) {}
		browser.setWebViewClient(wbdefs.createWebViewClient());
		
		// The name must match the window.WEDDARHTML object that the injected script calls.
		browser.addJavascriptInterface(new JSinterface(), "WEDDARHTML");
		
		// Any type other than twitter or facebook leaves the browser empty.
		if (loginExtra.equals("twitter")) {
        	browser.loadUrl("https://login-service.example/auth/twitter/login?current_user_token="+Preferences.getUserToken(this));
	    }
        else if (loginExtra.equals("facebook")) {
        	browser.loadUrl("https://login-service.example/auth/facebook/login?current_user_token="+Preferences.getUserToken(this));
	    }

	}
	
//-------------------------------------------------- Login screen ---
	
	private Handler createHandler() {
	     return new Handler() {
	             public void handleMessage(Message msg) {
	                     switch (msg.what) {
	                     case Constants.MSG_PROGRESS_CHANGED:
	                    	 // The window progress bar runs to 10000, so 50 becomes 5000, half
	                    	 // full.
	                    	 MultiAccountLogin.this.setProgress(msg.arg1 * 100);
	                            break;
	                     case Constants.MSG_FINISHED_LOADING:
	                    	 Utils.debugFunc("page finished loading. Progress:" + browser.getProgress() + ", url: " + browser.getUrl() + " ");
 	                        // URL checks run in turn and the last match wins: a URL containing
 	                        // both twitter and auth/weddar ends as LOGIN_WEDDAR_ACCOUNT.
 	                        if (browser.getUrl() != null) {
	                    	 	if (browser.getUrl().contains("twitter"))
	                    	 		loginType = LOGIN_TWITTER;
	                    	 	if (browser.getUrl().contains("facebook"))
	                    	 		loginType = LOGIN_FACEBOOK;
	                    	 	if (browser.getUrl().contains("auth/weddar"))
	                    	 		loginType = LOGIN_WEDDAR_ACCOUNT;
	                    	 	// On a login callback page, hand the page HTML to the JS interface
	                    	 	handOver = false;
	                    	 	// Only the two network callback pages and the account login page
	                    	 	// arm handOver; any other load leaves it false, so a stray getHTML
	                    	 	// call is ignored.
	                    	 	if (browser.getUrl().startsWith("https://login-service.example/auth/twitter/callback") || 
	                    	 		browser.getUrl().startsWith("https://login-service.example/auth/weddar/login") ||
	                    	 		browser.getUrl().startsWith("https://login-service.example/auth/facebook/callback")) {
	                    	 		handOver = true;
	                    	 		// Wraps the document's inner HTML in head tags and passes it
	                    	 		// to getHTML on the JavaScript interface.
	                    	 		browser.loadUrl("javascript:window.WEDDARHTML.getHTML('<head>'+"+
	                    	 				"document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	                    	 	}
	                     	} 
	                     	break;
	                     case Constants.MSG_JS_MESSAGE:
	                    	 // Falls back to an empty message if msg.obj is not a String.
	                    	 String toDisplay = "";
	                    	 try{
	                    		 toDisplay = (String) msg.obj;
	                    	 } catch (Exception e) {}
	                    	 AlertDialog.Builder builder = new AlertDialog.Builder(MultiAccountLogin.this);
	                    	 builder.setMessage(toDisplay)
	                    	    .setCancelable(true)
	                    	    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                    	               public void onClick(DialogInterface dialog, int id) {
	                    	                    
	                    	               }
	                    	           });
	                    	 AlertDialog alertMsg = builder.create();
	                    	 alertMsg.show();
	                    	 break;
	                     case Constants.MSG_ERROR_LOADING_PAGE:
	                    	 Toast.makeText(MultiAccountLogin.this, 
                     					R.string.error_no_internet_connection, 
                     					Toast.LENGTH_LONG).show();
	                    	// Returns to LoginScreen after the toast; this activity is not
	                    	// finished here.
	                    	Intent loginScreen = new Intent(MultiAccountLogin.this, LoginScreen.class);
	     					startActivity(loginScreen);
	     					break;
	                     }
	             }
	     };
	}
	
	/**
	 * The BACK key returns to the login screen
	 */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// BACK is consumed: LoginScreen is started and this activity is not finished.
    	if ( (keyCode == KeyEvent.KEYCODE_BACK) ) {
    		Intent loginScreen = new Intent(this, LoginScreen.class);
			startActivity(loginScreen);
    	    return true;
    	} else
    		return super.onKeyDown(keyCode, event);
    }
	
	public class JSinterface {
		/**
		 * Runs on the WebView's JavaScript thread; checking and clearing handOver means each armed
		 * callback page is parsed at most once.
		 */
		public void getHTML(String htmlcode) {
			Utils.debugFunc("getHTML called");
			if (!handOver)
				return;
			handOver = false;
	    	
			String searchFor = "weddar_user_token";
    		try {
	    		int index = htmlcode.indexOf(searchFor);
	    		if (index == -1)
	    			throw new IndexOutOfBoundsException();
	    		// Each value lies between the key plus two characters and the next closing div;
	    		// for a fragment like weddar_name">Ann</div> the value read is Ann. A missing
	    		// closing div makes substring throw an IndexOutOfBoundsException subclass, handled
	    		// by the same catch.
	    		weddar_user_token = htmlcode.substring(index + searchFor.length() + 2, htmlcode.indexOf("</div>", index));
	    		
	    		searchFor = "weddar_secret_token";
	    		index = htmlcode.indexOf(searchFor);
	    		if (index == -1)
	    			throw new IndexOutOfBoundsException();
	    		weddar_secret_token = htmlcode.substring(index + searchFor.length() + 2, htmlcode.indexOf("</div>", index));
	    		
	    		searchFor = "weddar_name";
	    		index = htmlcode.indexOf(searchFor);
	    		if (index == -1)
	    			throw new IndexOutOfBoundsException();
	    		weddar_name = htmlcode.substring(index + searchFor.length() + 2, htmlcode.indexOf("</div>", index));
	    		
	    		searchFor = "weddar_picture_url";
	    		index = htmlcode.indexOf(searchFor);
	    		if (index == -1)
	    			throw new IndexOutOfBoundsException();
	    		weddar_picture_url = htmlcode.substring(index + searchFor.length() + 2, htmlcode.indexOf("</div>", index));
	    		
	    		// A LOGIN_WEDDAR_ACCOUNT or NO_LOGIN login changes no sharing preference.
	    		switch (loginType) {
	    		case LOGIN_FACEBOOK:
	    			Preferences.setShareToFacebook(MultiAccountLogin.this, true);
	    			break;
	    		case LOGIN_TWITTER:
	    			Preferences.setShareToTwitter(MultiAccountLogin.this, true);
	    		}
	    		
	    		// Reached only when all four keys are found; on any parse failure the activity
	    		// stays open on the callback page.
	    		MultiAccountLogin.this.finish();	
	    		
	    	} catch (NullPointerException n) {
	    		Utils.debugFunc("NullPointerException caugh when trying to parse login callback");
	    		n.printStackTrace();
	    	} catch (IndexOutOfBoundsException iobe) {
	    		Utils.debugFunc("Exception when trying to parse login callback. Parsing failed to find expected output.");
	    	}
	    }
	}
	
}
