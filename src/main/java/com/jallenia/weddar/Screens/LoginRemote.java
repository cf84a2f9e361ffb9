/*
 * Runs the remote sign-in in a WebView and, on success, stores the returned tokens and opens
 * MainTabbedScreen. If preferences already mark the user as logged in, it skips straight there.
 * Page events reach the handler from createHandler: progress updates the title-bar bar, and each
 * finished page sets loginType from its URL. On one of three callback URLs, the handler also arms
 * handOver and injects JavaScript that passes the page HTML to JSinterface.getHTML. getHTML
 * consumes handOver once, cuts out the token fields and saves the login state.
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
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.Utils.WebViewDefs;

public class LoginRemote extends Activity{
	private WebView browser = null;
	private Handler mHandler;
	
	/**
	 * These are the values for loginType. NO_LOGIN (0) is the starting value, and the switch in
	 * getHTML does not match it.
	 */
	static final int NO_LOGIN = 0;
	static final int LOGIN_FACEBOOK = 1;
	static final int LOGIN_TWITTER = 2;
	static final int LOGIN_WEDDAR_ACCOUNT = 3;
	
	/**
	 * Set from the URL of each finished page and read by getHTML to choose which login flag to
	 * store.
	 */
	int loginType=0;
	// set on an https login callback page, so only that page's HTML is taken by getHTML
	volatile boolean handOver = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // This must be requested before setContentView for the setProgress calls in the handler to
	    // show.
	    requestWindowFeature(Window.FEATURE_PROGRESS);
	    
	    setContentView(R.layout.webpage);

		// set a progress bar - used for giving feedback to the user what this app does
	    setProgressBarVisibility(true);
	    
	    // An existing login bypasses the WebView entirely. The return keeps the rest of onCreate
	    // from running on a finishing activity.
	    if(Preferences.getIsLoggedIn(this)){
			Intent tabbedscreen = new Intent(this, MainTabbedScreen.class);
			this.startActivity(tabbedscreen);
			finish();
			return;
	    }
	    
	    // The handler is created on the UI thread, so the messages it receives are handled there.
	    mHandler = createHandler();
	    browser = (WebView)findViewById(R.id.wb_mainWebsite);
		Utils.setBrowserSettings(browser, this);
		browser.getSettings().setJavaScriptEnabled(true);
		WebViewDefs wbdefs = new WebViewDefs(mHandler);
		
		try{
			// Any page alert reloads the page before the default alert handling runs.
			browser.setWebChromeClient(new WebChromeClient() {
			    
				@Override
			    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			    {
					browser.reload();
		        
			        return super.onJsAlert(view, url, message, result);
			    }});
			}
		catch(Exception e){}
		
		// The client comes from WebViewDefs, which was built with mHandler, so page events arrive
		// as handler messages.
		browser.setWebViewClient(wbdefs.createWebViewClient());
		
		// add interface so the page's javascript can pass its HTML to the java code
		browser.addJavascriptInterface(new JSinterface(), "WEDDARHTML");
		
		// 
		// CODE FOR LOGIN
		//
		browser.loadUrl("https://login-service.example/auth/");
	}

	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constants.MSG_PROGRESS_CHANGED:
					// The window progress bar spans 0 to 10000, so an arg1 of 50 becomes 5000,
					// which is half full.
					LoginRemote.this.setProgress(msg.arg1 * 100);
					break;
				case Constants.MSG_FINISHED_LOADING:
					Utils.debugFunc("page finished loading." + " Progress:" 
							+ browser.getProgress() + ", url: " + browser.getUrl() + " ");
					
					// always try to do this when finished loading:
					// set the loginType
					if(browser.getUrl().contains("twitter"))
						loginType = LOGIN_TWITTER;
					// These checks are not exclusive, so a URL matching several of them keeps the
					// last match. A URL matching none keeps the previous loginType.
					if(browser.getUrl().contains("facebook"))
						loginType = LOGIN_FACEBOOK;
					if(browser.getUrl().contains("auth/weddar"))
						loginType = LOGIN_WEDDAR_ACCOUNT;
					
					// check for the login callback urls
					handOver = false;
					// handOver is cleared on every finished page and set only on a callback URL,
					// so getHTML ignores HTML from any other page.
					if(			browser.getUrl().startsWith("https://login-service.example/auth/twitter/callback")
							||	browser.getUrl().startsWith("https://login-service.example/auth/weddar/login")
							||	browser.getUrl().startsWith("https://login-service.example/auth/facebook/callback")){
						// have to get the corresponding tokens from the server and save them
						Utils.debugFunc("on login callback. must now get HTML");
						handOver = true;
						// Loading a javascript: URL runs the script in the page, which calls the
						// WEDDARHTML bridge with the inner HTML wrapped in head tags.
						browser.loadUrl("javascript:window.WEDDARHTML.getHTML('<head>'+"
								+ "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
					}
		            break;
				case Constants.MSG_JS_MESSAGE:
		        	// get the message to be displayed from the object
		        	String toDisplay = "";
		        	try{
		        		// A non-String obj throws ClassCastException, which is caught and leaves
		        		// the message empty.
		        		toDisplay = (String)msg.obj;
		        	}catch(Exception e){}
		        	
		        	AlertDialog.Builder builder = new AlertDialog.Builder(LoginRemote.this);
		        	builder.setMessage(toDisplay)
		        	       .setCancelable(true)
		        	       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        	           public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, 
		        	                               @SuppressWarnings("unused") final int id) {
		        	                // leaving empty since we don't have anything to do here
		        	           }
		        	       });
		        	AlertDialog alertMsg = builder.create();
		        	alertMsg.show();
		        	break;
		        case Constants.MSG_ERROR_LOADING_PAGE:
		        	// On a load error the user is sent to LoginScreen, and this activity is not
		        	// finished.
		        	Toast.makeText(LoginRemote.this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
		        	// open the login screen with some Login options again
					Intent loginScreen = new Intent(LoginRemote.this, LoginScreen.class);
					startActivity(loginScreen);
					break;
		        default:
		        	break;
				}
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toRet = false;
	    // Back always reopens LoginScreen instead of the default back handling, and reports the
	    // key as consumed.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	Intent loginScreen = new Intent(this, LoginScreen.class);
			startActivity(loginScreen);
			toRet=true;
	    }else toRet = super.onKeyDown(keyCode, event);
	    return toRet;
	}

    /**
     * This object is exposed to page JavaScript as WEDDARHTML, and getHTML is its only method.
     */
    @SuppressWarnings("unused")
	public class JSinterface {
    	public void getHTML(String htmlcode) {
    		Utils.debugFunc("getHTML called");
    		// Checking and then clearing handOver means each armed callback page is processed at
    		// most once.
    		if(!handOver)
    			return;
    		handOver = false;
			// parse the HTML to find the tags
			String searchFor = "weddar_user_token";
			
			try{
	    		int index = htmlcode.indexOf(searchFor);
	    		// A missing marker is turned into IndexOutOfBoundsException so that every parse
	    		// failure reaches the same catch and nothing is saved.
	    		if(index==-1)
	    			throw new IndexOutOfBoundsException();
	    		// The value starts two characters past the marker name and runs to the next
	    		// </div>. For example, with the marker at index 10, the value starts at
	    		// 10+17+2=29. If no </div> follows, the negative end makes substring throw, which
	    		// is also caught below.
	    		String weddar_user_token = htmlcode
		    				.substring(index+searchFor.length()+2, 
		    						htmlcode.indexOf("</div>", index));
		    							    		
	    		// secret token
	    		searchFor = "weddar_secret_token";
		    	index = htmlcode.indexOf(searchFor);
		    	if(index==-1)
		    			throw new IndexOutOfBoundsException();
		    	String weddar_secret_token = htmlcode
		    				.substring(index+searchFor.length()+2, 
		    						htmlcode.indexOf("</div>", index));
		    		    		
		    	// user_name
		    	searchFor = "weddar_name";
		    	index = htmlcode.indexOf(searchFor);
		    	if(index==-1)
		    			throw new IndexOutOfBoundsException();
		    	String weddar_user_name = htmlcode
		    				.substring(index+searchFor.length()+2, 
		    						htmlcode.indexOf("</div>", index));
		    		    		
		    	// user_picture_url
		    	searchFor = "weddar_picture_url";
		    	index = htmlcode.indexOf(searchFor);
		    	if(index==-1)
	    			throw new IndexOutOfBoundsException();
		    	String weddar_user_picture_url = htmlcode
		    				.substring(index+searchFor.length()+2, 
		    						htmlcode.indexOf("</div>", index));
		    
		    	// set the preferences and start MainTabbedScreen
		    	Preferences.setIsLoggedIn(LoginRemote.this, true);
		    	Preferences.setUserToken(LoginRemote.this, weddar_user_token);
		    	Preferences.setSecretToken(LoginRemote.this, weddar_secret_token);
		    	// A loginType of NO_LOGIN matches no case, so no provider flag is set.
		    	switch(loginType){
		    	case LOGIN_FACEBOOK:
		    		Preferences.setIsLoogedInFacebook(LoginRemote.this, true);
		    		Utils.debugFunc("Made login with Facebook");
		    		break;
		    	case LOGIN_TWITTER:
		    		Preferences.setIsLoogedInTwitter(LoginRemote.this, true);
		    		Utils.debugFunc("Made login with Twitter");
		    		break;
		    	case LOGIN_WEDDAR_ACCOUNT:
		    		Preferences.setIsLoogedInWeddarAccount(LoginRemote.this, true);
		    		Utils.debugFunc("Made login with Weddar Account");
		    		break;
		    	}
		    	
		    	Intent tabbedscreen = new Intent(LoginRemote.this, MainTabbedScreen.class);
					startActivity(tabbedscreen);
	    	}catch(NullPointerException e){
	    		// A null htmlcode from the page ends up here, before any preference is written.
	    		Utils.debugFunc("NullPointerException caught when trying to parse login callback");
	    		e.printStackTrace();
	    	}catch(IndexOutOfBoundsException e){
	    		Utils.debugFunc("Exception when trying to parse login callback. Parsing failed to find expected output.");
	    	}
    	}
    }
}
