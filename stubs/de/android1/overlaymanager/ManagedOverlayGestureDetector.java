// Stand-in for the overlay library's ManagedOverlayGestureDetector (the library is not served
// here): turns a ManagedOverlay's touches, through android.view.GestureDetector, into calls on its
// OnOverlayGestureListener, with the touched point and the item whose marker holds it. A single
// tap is reported on its ACTION_UP (onSingleTapUp), so at once. Scrolling pans the map, once per
// move: the top-most ManagedOverlay does it. A change of the map's zoom level, noticed when the
// overlay draws or is touched, is reported as a ZoomEvent.
package de.android1.overlaymanager;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class ManagedOverlayGestureDetector extends GestureDetector.SimpleOnGestureListener {

	public interface OnOverlayGestureListener {
		boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay);

		boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		void onLongPress(MotionEvent e, ManagedOverlay overlay);

		void onLongPressFinished(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		boolean onScrolled(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, ManagedOverlay overlay);

		boolean onSingleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);
	}

	OnOverlayGestureListener listener;

	private final ManagedOverlay overlay;
	private final MapView mapView;
	private final GestureDetector detector;
	private int lastZoom;
	// Whether this detector saw the ACTION_DOWN of the gesture going on, and whether it became a
	// long press.
	private boolean tracking = false;
	private boolean inLongPress = false;

	ManagedOverlayGestureDetector(Context context, ManagedOverlay overlay, MapView mapView) {
		this.overlay = overlay;
		this.mapView = mapView;
		this.detector = new GestureDetector(context, this);
		this.lastZoom = mapView.getZoomLevel();
	}

	void noticeZoom() {
		int zoom = mapView.getZoomLevel();
		if (zoom != lastZoom) {
			lastZoom = zoom;
			if (listener != null)
				listener.onZoom(new ZoomEvent(zoom), overlay);
		}
	}

	boolean onTouchEvent(MotionEvent e) {
		noticeZoom();
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			tracking = true;
			inLongPress = false;
		}
		if (!tracking)
			return false;
		boolean handled = detector.onTouchEvent(e);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (action == MotionEvent.ACTION_UP && inLongPress && listener != null)
				listener.onLongPressFinished(e, overlay, pointOf(e), itemOf(e));
			tracking = false;
			inLongPress = false;
		}
		return handled;
	}

	private GeoPoint pointOf(MotionEvent e) {
		return mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
	}

	private ManagedOverlayItem itemOf(MotionEvent e) {
		return overlay.itemAt((int) e.getX(), (int) e.getY());
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return listener != null && listener.onSingleTap(e, overlay, pointOf(e), itemOf(e));
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return listener != null && listener.onDoubleTap(e, overlay, pointOf(e), itemOf(e));
	}

	@Override
	public void onLongPress(MotionEvent e) {
		inLongPress = true;
		if (listener != null)
			listener.onLongPress(e, overlay);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (overlay.isTopManagedOverlay()) {
			// The centre moves against the finger, so the map follows it.
			GeoPoint centre = mapView.getProjection().fromPixels(
					mapView.getWidth() / 2 + Math.round(distanceX),
					mapView.getHeight() / 2 + Math.round(distanceY));
			mapView.getController().animateTo(centre);
		}
		return listener != null && listener.onScrolled(e1, e2, distanceX, distanceY, overlay);
	}
}
