/*
 * Shows the notifications layout and has no other logic.
 */
package com.jallenia.weddar.Utils;

import android.app.Activity;
import android.os.Bundle;

import com.jallenia.weddar.R;

public class NotificationsScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications);
	}
}
