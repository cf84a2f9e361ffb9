// Stand-in for the Google Maps add-on's MapView, which can't be had here: a plain view with no
// tiles. It fills itself with one solid colour (darker in satellite mode), draws its overlays over
// it in order, and offers each touch to the overlays from the top (last) down; an unconsumed quick
// tap then goes to their onTap with the touched point. It starts at zoom 3 centred on 0,0.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MAP_COLOUR = 0xFFE9E5DC;
	private static final int SATELLITE_COLOUR = 0xFF2F3D2C;

	// The map centre as fractions of the Mercator world (see Projection), and the zoom level.
	double centreX = 0.5;
	double centreY = 0.5;
	int zoom = 3;

	private boolean satellite = false;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	double worldSize() {
		return 256.0 * (1 << zoom);
	}

	// Accepted for the caller's sake: this stand-in draws no zoom buttons.
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The map has no child views to place.
	}

	/**
	 * Each overlay is drawn once with shadow false; the add-on's MapView first draws every overlay
	 * with shadow true, then again with false.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOUR : MAP_COLOUR);
		// A copy, as an overlay may change the list while it is worked on.
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> current = new ArrayList<Overlay>(overlays);
		boolean consumed = false;
		for (int i = current.size() - 1; i >= 0 && !consumed; i--)
			consumed = current.get(i).onTouchEvent(event, this);

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP && !consumed && isTap(event)) {
			GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = current.size() - 1; i >= 0; i--) {
				if (current.get(i).onTap(point, this))
					break;
			}
		}
		// The map takes every touch, so that it gets the rest of each gesture.
		return true;
	}

	// An ACTION_UP close to where the finger went down, sooner than a long press.
	private boolean isTap(MotionEvent up) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		return Math.abs(up.getX() - downX) <= slop && Math.abs(up.getY() - downY) <= slop
				&& up.getEventTime() - up.getDownTime() < ViewConfiguration.getLongPressTimeout();
	}
}
