// Stand-in for the overlay library's ManagedOverlay (the library is not served here): an overlay
// of items, each drawn at its projected point as its custom renderer gives it (null: the default
// marker, bottom-centre on the point). Its touches go to a ManagedOverlayGestureDetector.
package de.android1.overlaymanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class ManagedOverlay extends Overlay {
	private final MapView mapView;
	private final Drawable defaultMarker;
	private final List<ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
	private final ManagedOverlayGestureDetector gestures;
	private MarkerRenderer renderer;

	ManagedOverlay(Context context, MapView mapView, Drawable defaultMarker) {
		this.mapView = mapView;
		this.defaultMarker = defaultMarker;
		if (defaultMarker.getBounds().isEmpty()) {
			int w = defaultMarker.getIntrinsicWidth();
			int h = defaultMarker.getIntrinsicHeight();
			defaultMarker.setBounds(-w / 2, -h, w / 2, 0);
		}
		gestures = new ManagedOverlayGestureDetector(context, this, mapView);
	}

	public ManagedOverlayItem createItem(GeoPoint point) {
		ManagedOverlayItem item = new ManagedOverlayItem(point);
		items.add(item);
		return item;
	}

	public void setCustomMarkerRenderer(MarkerRenderer renderer) {
		this.renderer = renderer;
	}

	public void setOnOverlayGestureListener(ManagedOverlayGestureDetector.OnOverlayGestureListener listener) {
		gestures.listener = listener;
	}

	// The drawable for an item, with bounds around its point. This stand-in keeps no item states
	// (focus and the like), so the renderer always gets state 0.
	private Drawable markerFor(ManagedOverlayItem item) {
		Drawable marker = renderer == null ? null : renderer.render(item, defaultMarker, 0);
		return marker == null ? defaultMarker : marker;
	}

	// The top-most item whose marker holds the pixel, or null.
	ManagedOverlayItem itemAt(int x, int y) {
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			ManagedOverlayItem item = items.get(i);
			mapView.getProjection().toPixels(item.getPoint(), p);
			if (markerFor(item).getBounds().contains(x - p.x, y - p.y))
				return item;
		}
		return null;
	}

	// Whether no other ManagedOverlay lies above this one on the map.
	boolean isTopManagedOverlay() {
		List<Overlay> overlays = mapView.getOverlays();
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i) instanceof ManagedOverlay)
				return overlays.get(i) == this;
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		gestures.noticeZoom();
		if (shadow)
			return;
		Point p = new Point();
		for (ManagedOverlayItem item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerFor(item).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return gestures.onTouchEvent(e);
	}
}
