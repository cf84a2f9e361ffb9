/*
 * Loads a bundled HTML page, whose asset name comes from a string resource, into a WebView.
 * Pressing Back opens the login screen instead of the default back handling.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.jallenia.weddar.R;

public class AboutScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webpage);
		
		String url = "file:///android_asset/" + getString(R.string.about_asset);
		 
        WebView wv = (WebView) findViewById(R.id.wb_mainWebsite);
        wv.loadUrl(url);
	}
	
    /**
     * Back is consumed here: it starts LoginScreen and returns true, so the default back handling
     * never runs for it. Every other key goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bResult = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent loginScreen = new Intent(this, LoginScreen.class);
        	startActivity(loginScreen);

        	bResult = true;
        } else {
        	// Un-handled key press, perform normally.
        	bResult = super.onKeyDown(keyCode, event);
        }
        
        return (bResult);
    }
}
