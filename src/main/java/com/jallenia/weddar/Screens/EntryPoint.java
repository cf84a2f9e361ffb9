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
		
		Intent nextScreen;
		
		if ( Preferences.getIsLoggedIn(this) ) {
			// Logged in, go to main screen.
			nextScreen = new Intent(this, MainTabbedScreen.class);
		} else {
			// Not logged in, show the login screen.
			nextScreen = new Intent(this, LoginScreen.class);
		}
		
		startActivity(nextScreen);
	}
}
