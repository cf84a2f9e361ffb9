// Stand-in for the overlay library's ManagedOverlayItem (the library is not served here): one
// point of a ManagedOverlay, with a slot where a renderer may keep the drawable it made for it.
package de.android1.overlaymanager;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

public class ManagedOverlayItem {
	private final GeoPoint point;
	private Drawable customRenderedDrawable;

	ManagedOverlayItem(GeoPoint point) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public Drawable getCustomRenderedDrawable() {
		return customRenderedDrawable;
	}

	public void setCustomRenderedDrawable(Drawable customRenderedDrawable) {
		this.customRenderedDrawable = customRenderedDrawable;
	}
}
