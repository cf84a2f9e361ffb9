// Stand-in for the Google Maps add-on's MapController, which can't be had here: it moves the
// MapView's centre and changes its zoom level (1 to 21) at once, without animation.
package com.google.android.maps;

public class MapController {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.centreX = Projection.mercatorX(point.getLongitudeE6() / 1E6);
		mapView.centreY = Projection.mercatorY(point.getLatitudeE6() / 1E6);
		mapView.invalidate();
	}

	/**
	 * Returns nothing, while the add-on's setZoom returns the new zoom level.
	 */
	public void setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapView.invalidate();
	}

	public void zoomIn() {
		setZoom(mapView.zoom + 1);
	}
}
