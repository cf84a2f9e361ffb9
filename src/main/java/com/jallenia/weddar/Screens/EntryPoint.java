package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jallenia.weddar.Utils.Preferences;

/**
 * Sets no layout. It forwards by the stored login flag without finishing itself, so it remains on
 * the back stack.
 */
public class EntryPoint extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i1;
		
		if ( Preferences.getIsLoggedIn(this) ) {
			// Logged in, go to main screen.
			i1 = new Intent(this, MainTabbedScreen.class);
		} else {
			// Not logged in, show the login screen.
			i1 = new Intent(this, LoginScreen.class);
		}
		
		startActivity(i1);
	}
}
