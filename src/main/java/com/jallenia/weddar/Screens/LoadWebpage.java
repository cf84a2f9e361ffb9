/*
 * Shows the URL passed in the EXTRA_URL_TO_LOAD intent extra in a WebView, and drives the window
 * progress bar from page loading. WebViewDefs builds a WebChromeClient that posts messages to a
 * Handler created here. The handler turns progress messages into progress bar updates.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.WebView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.Utils.WebViewDefs;

public class LoadWebpage extends Activity {
	WebView browser = null;
    Handler myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this call has to
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.webpage);
		
		setProgressBarVisibility(true);
		
        Intent thisIntent = getIntent();
        String url;
        // Without the extra, a bundled network error page is shown instead.
        if (thisIntent.hasExtra("EXTRA_URL_TO_LOAD")) {
        	url = thisIntent.getStringExtra("EXTRA_URL_TO_LOAD");
        } else {
        	url = "file:///android_asset/network_error.html";
        }
        browser = (WebView) findViewById(R.id.wb_mainWebsite);
        browser.loadUrl(url);
        Utils.setBrowserSettings(browser, this);

        // Handle events sent from the WebChromeClient that WebViewDefs makes
        myHandler = createHandler();
        WebViewDefs wbdefs = new WebViewDefs(myHandler);

        // Used to watch for a Javascript Alerts, Confirmations and Loading
        // status
        browser.setWebChromeClient(wbdefs.createWebChromeClient());
	} 
	
    // handling events sent from the WebChromeClient
    // Take proper action
    private Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only MSG_PROGRESS_CHANGED is handled; any other message is ignored.
                switch (msg.what) {
                // Progress Meter
                case Constants.MSG_PROGRESS_CHANGED:
                    // update progress bar
                    LoadWebpage.this.setProgress(msg.arg1 * 100);
                    break;
                }
            }
        };
    }
}
