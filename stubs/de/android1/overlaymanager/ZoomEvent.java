// Stand-in for the overlay library's ZoomEvent (the library is not served here): tells an overlay's
// gesture listener the map's new zoom level.
package de.android1.overlaymanager;

public class ZoomEvent {
	private final int zoomLevel;

	ZoomEvent(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}
}
