// Stand-in for the overlay library's OverlayManager (the library is not served here): makes
// ManagedOverlays on a MapView, adding each on top of the map's overlays, and redraws the map.
package de.android1.overlaymanager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

public class OverlayManager {
	private final Context context;
	private final MapView mapView;

	public OverlayManager(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	public ManagedOverlay createOverlay(Drawable defaultMarker) {
		ManagedOverlay overlay = new ManagedOverlay(context, mapView, defaultMarker);
		mapView.getOverlays().add(overlay);
		return overlay;
	}

	// The overlays draw their items as they are; the map only has to be drawn again.
	public void populate() {
		mapView.invalidate();
	}
}
