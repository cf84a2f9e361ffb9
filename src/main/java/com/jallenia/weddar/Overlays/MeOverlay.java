/*
 * Places one marker for the user's position on the map through the overlay manager, and turns map
 * gestures on that overlay into messages for a Handler the caller supplies. The constructor only
 * stores its arguments, and nothing reaches the map until addToOverlayStack is called. Zoom and
 * scroll send only a message code, while long press and double tap send the tapped GeoPoint as the
 * message object. With a null handler, no gesture sends a message.
 */
package com.jallenia.weddar.Overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.Utils;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayGestureDetector;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.MarkerRenderer;
import de.android1.overlaymanager.OverlayManager;
import de.android1.overlaymanager.ZoomEvent;

public class MeOverlay {
	Context ctx;
	OverlayManager overlayManager;
	MapView mapView;
	/**
	 * Position in decimal degrees; addToOverlayStack scales it to microdegrees.
	 */
	Double latitude,longitude;
	Handler callbackHandler;
	
	
	public MeOverlay(MapView mapView, OverlayManager overlayManager, Context ctx, Double latitude, Double longitude, Handler myHandler){
		this.mapView = mapView;
		this.overlayManager = overlayManager;
		this.ctx = ctx;
		this.latitude = latitude;
		this.longitude = longitude;
		this.callbackHandler = myHandler;
	}
	
	public void addToOverlayStack(){
		Drawable meDrawable = ctx.getResources().getDrawable(R.drawable.me_dot);
		
		ManagedOverlay meOverlay = overlayManager.createOverlay(meDrawable);
		// GeoPoint takes microdegrees: latitude 40.4168 becomes (int) 40416800.0 = 40416800, and
		// the cast truncates toward zero past the sixth decimal. A null latitude or longitude
		// throws NullPointerException when unboxed here.
		meOverlay.createItem(
				new GeoPoint((int) (latitude * 1000000), (int)(longitude * 1000000)));
		
		meOverlay.setCustomMarkerRenderer(new MarkerRenderer() {
			@Override
			public Drawable render(ManagedOverlayItem item, Drawable marker, int bitState)
			{
				return null;
			}
		});
		
		meOverlay.setOnOverlayGestureListener(new ManagedOverlayGestureDetector.OnOverlayGestureListener() {
			@Override
			public boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay) {
				// Only the message code is sent, with no zoom details, and the gesture returns
				// true even when no handler is set.
				if(callbackHandler != null)
					callbackHandler.sendEmptyMessage(Constants.MSG_ZOOM_EVENT);
				return true;
			}
			
			@Override
			public boolean onSingleTap(MotionEvent point, ManagedOverlay overlay, GeoPoint geoPoint,
					ManagedOverlayItem item) {
				return false;
			}
			
			@Override
			public boolean onScrolled(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY, ManagedOverlay overlay) {
				
				// Each scroll callback posts another message, so one drag can queue many of them
				// for the handler.
				if(callbackHandler != null)
					callbackHandler.sendEmptyMessage(Constants.MSG_SCHEDULE_IMMEDIATE_UPDATE);
				return true;
			}
			@Override
			public void onLongPressFinished(MotionEvent event,
					ManagedOverlay overlay, GeoPoint geoPoint, ManagedOverlayItem item) {
				// dispatchMessage runs the handler at once on the calling thread, unlike the
				// queued sendEmptyMessage used for zoom and scroll.
				// Preparing the point to send back to the callback handler
				Message msgAux = new Message();
				msgAux.what = Constants.MSG_DO_REQUEST_ON_LONG_PRESS;
				msgAux.obj = geoPoint;
				// A null point or handler drops the message without logging, unlike the double-tap
				// case.
				if(callbackHandler != null && geoPoint != null)
					callbackHandler.dispatchMessage(msgAux);
			}
			@Override
			public void onLongPress(MotionEvent point,ManagedOverlay overlay){}

			@Override
			public boolean onDoubleTap(MotionEvent point, ManagedOverlay overlay,GeoPoint geoPoint, ManagedOverlayItem item) {
				
				// Preparing the point to send back to the callback handler
				Message msgAux = new Message();
				msgAux.what = Constants.MSG_DOUBLE_TAP_ZOOM_IN;
				msgAux.obj = geoPoint;
				// The handler receives what = MSG_DOUBLE_TAP_ZOOM_IN and obj = the tapped
				// GeoPoint, and it runs before this method returns.
				if(callbackHandler != null && geoPoint != null){
					callbackHandler.dispatchMessage(msgAux);
				}
				else
					Utils.debugFunc("Callback or Point are null.");
				return true;
			}
		});
	}
}
