// Stand-in for the Google Maps add-on's MapActivity, which can't be had here: a plain Activity
// that asks its subclasses whether they display a route.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
