/*
 * Shows a Google map of weather reports and weather requests for the visible area, refreshes them
 * from the server, and lets the user open details, statistics and saved locations or place a new
 * request. A Handler on the main thread drives the flow: MSG_UPDATE_MAP starts the
 * fetchReportsList task, whose result is parsed into reportsList, thinned by
 * filterOverlapingClouds and drawn by drawClouds, which rebuilds every overlay and renders each
 * marker as a bitmap. The isRefreshingMap and mapShowing flags decide whether a refresh may be
 * queued and whether a delivered one runs. LocationAware pushes location changes and newly made
 * reports through update. MSG_DO_REQUEST_ON_LONG_PRESS leads through doWeddarRequestDialog and a
 * background geocoding thread to a message that starts WeddarService.
 */
package com.jallenia.weddar.Screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.jallenia.weddar.Overlays.MeOverlay;
import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.NetworkCall;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.Utils.ReportItem;
import com.jallenia.weddar.Utils.StatisticsItem;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.workflow.LocationAware;
import com.jallenia.weddar.workflow.WeddarService;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayGestureDetector;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.MarkerRenderer;
import de.android1.overlaymanager.OverlayManager;
import de.android1.overlaymanager.ZoomEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapScreen extends MapActivity implements Observer, View.OnClickListener{

	/**
	 * Set once in onCreate; its projection converts between GeoPoints and screen pixels for
	 * overlap filtering, tap tests and the visible-area corners.
	 */
	MapView mapView;
	MapController mapController;
	/**
	 * Shared location source from LocationAware.getInstance(); this screen registers as its
	 * observer in onCreate and unregisters in onDestroy.
	 */
	LocationAware locaware;
	
	/**
	 * Raw body of the last reports download, written by fetchReportsList.doInBackground and parsed
	 * in its onPostExecute; the field lets those two steps share it.
	 */
	String webResult = "";

	/**
	 * Handler message that fetches reports; every one delivered while the map is showing queues
	 * the next one 180000 ms (3 minutes) later.
	 */
	static final int MSG_UPDATE_MAP = 1;
	/**
	 * Vertical gap in pixels between the popup bubble and the cloud below it when a marker is
	 * expanded.
	 */
	static final int VERT_SEP_POPUP = 5;
	/**
	 * Created once by createHandler, and also handed to every MeOverlay built on this screen.
	 */
	Handler mapHandler;
	/**
	 * True between onResume and onPause; MSG_UPDATE_MAP messages that arrive while it is false are
	 * dropped and do not reschedule, which stops the polling.
	 */
	public boolean mapShowing = false;

	/**
	 * Set on the first location update so the map animates to the user only once; onResume
	 * re-centres only after it is true.
	 */
	boolean firstTimeGoneToUser = false; 
	/**
	 * Set by onActivityResult when a saved location was chosen, so the following onResume keeps
	 * that position instead of jumping back to the user; onResume clears it.
	 */
	boolean cameFromLocationScreen = false;

	/**
	 * When true, the next single tap on an expanded cloud is swallowed and the flag is cleared.
	 */
	boolean ignoreSngTouch = false;

	/**
	 * Guards scheduleImmediateMapUpdate and scheduleMapUpdateFirstLogin against queuing another
	 * refresh; it is cleared when MSG_UPDATE_MAP is handled while the map is showing.
	 */
	private boolean isRefreshingMap = false;
	
	/**
	 * Full, unfiltered list from the last successful download; null until then. The statistics
	 * button counts this list.
	 */
	ArrayList<ReportItem> reportsList;
	/**
	 * Clouds that survived overlap filtering, plus any entries added by update and by the request
	 * dialog; it starts empty so those additions work before the first download.
	 */
	ArrayList<ReportItem> filteredReportsList = new ArrayList<ReportItem>();

	OverlayManager overlayManager;

	/**
	 * Coordinates in degrees of the pending request, set when the request dialog is confirmed and
	 * read when MSG_MAKE_REQUEST_AFTER_LOCATION_NAME arrives; null until then.
	 */
	private Double requestLatitude;
	private Double requestLongitude;
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The preference is inverted: asking for the network map turns satellite view off. It is
		// read on every resume so a changed setting applies on return.
		mapView.setSatellite(!Preferences.getShowNetworkMap(this));
		Utils.debugFunc("MapScreen onResume");
		
		isRefreshingMap = false;
		
		// getParent() may be null when this activity is not hosted inside another, so any failure
		// while setting the title is ignored.
		try{
			this.getParent().setTitle(this.getString(R.string.titlebar_weddar)+" - "+this.getString(R.string.titlebar_check));
		}catch(Exception e){

		}
		
		mapShowing = true;
		
		// Starts the 3-minute polling chain again after onPause stopped it by clearing mapShowing.
		scheduleMapUpdate();
		
		// Re-centres on the user only after the first fix has been seen, and not when a saved
		// location was just picked. Multiplying by 1E6 gives the microdegrees GeoPoint expects,
		// e.g. 38.7 becomes 38700000.
		if(this.firstTimeGoneToUser && !cameFromLocationScreen){
			int lat = (int)(locaware.getLocation().getLatitude()*1E6);
			int lng = (int)(locaware.getLocation().getLongitude()*1E6);
			GeoPoint point = new GeoPoint(lat, lng);
			mapController.animateTo(point);
		}
		cameFromLocationScreen = false;		
	}


	@Override
	protected void onPause() {
		/**
		 * Stop polling for the map
		 */
		mapShowing = false;    
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops LocationAware, whose Observable keeps a reference to each observer,
		// from calling update on a destroyed screen.
		locaware.deleteObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Builds the main-thread Handler once; later calls reuse it. It must exist before
	 * drawOnlyUserLocation and before any schedule call, because both use mapHandler.
	 */
	private void createHandler(){
		if (mapHandler == null) {
			mapHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {

					/**
					 * Will refresh the map
					 */
					case MSG_UPDATE_MAP:
						Utils.debugFunc("Will refresh the map");
						// Clearing isRefreshingMap here lets the next user-triggered refresh queue
						// again; the fetch and the next 3-minute message happen only while the map
						// is showing.
						if(mapShowing){
							isRefreshingMap = false;
							
							// Each message runs a new task instance, because an AsyncTask can be
							// executed only once.
							new fetchReportsList().execute(1);
							scheduleMapUpdate();
						}
						break;

					/**
					 * Pushes the Weddar request once the location name is known
					 */

					case MSG_MAKE_REQUEST_AFTER_LOCATION_NAME:
						Utils.debugFunc("Now actually pushing the Weddar Request to server");
						// The coordinates come from the confirmed request dialog; without them
						// nothing is sent to the service.
						if(MapScreen.this.requestLatitude!=null && MapScreen.this.requestLongitude!=null){
							Intent requestWeddar = new Intent(MapScreen.this, WeddarService.class);
							requestWeddar.putExtra("EXTRA_MAKE_REQUEST", true);
							// The coordinates travel to the service as strings.
							requestWeddar.putExtra("EXTRA_MAKE_REQUEST_LATITUDE", MapScreen.this.requestLatitude.toString());
							requestWeddar.putExtra("EXTRA_MAKE_REQUEST_LONGITUDE", MapScreen.this.requestLongitude.toString());
							requestWeddar.putExtra("EXTRA_MAKE_REQUEST_LOCATION_NAME", MapScreen.this.requestLocationName);
							
							// A specific name shorter than two characters, such as the empty
							// default left when geocoding found no area or locality, is replaced
							// by the general name.
							if(MapScreen.this.requestLocationNameSpecific.length()<2){
								requestWeddar.putExtra("EXTRA_MAKE_REQUEST_LOCATION_NAME_SPECIFIC", MapScreen.this.requestLocationName);
							}else{
								requestWeddar.putExtra("EXTRA_MAKE_REQUEST_LOCATION_NAME_SPECIFIC", MapScreen.this.requestLocationNameSpecific);
							}
							startService(requestWeddar);
						}else{
							Utils.debugFuncError("Longitude and/or Latitude not present");
						}
						break;
						
					/**
					 * Immediate map refresh
					 */
					case Constants.MSG_SCHEDULE_IMMEDIATE_UPDATE:
						// Queues a refresh with the shortest delay, unless one is already pending.
						scheduleImmediateMapUpdate(IMMEDIATE_JUST_NOW);
						break;
						
					/**
					 * Weddar Requestor handler
					 */
					case Constants.MSG_DO_REQUEST_ON_LONG_PRESS:
						// msg.obj must be the GeoPoint where the request should be placed.
						doWeddarRequestDialog((GeoPoint)msg.obj);
						break;
						
					/**
					 * Center on the point then zoom in
					 */
					case Constants.MSG_DOUBLE_TAP_ZOOM_IN:
						mapController.animateTo((GeoPoint)msg.obj);
						mapController.zoomIn();
						break;
						
					/**
					 * Ensure a minimum zoom level, then refresh
					 */
					case Constants.MSG_ZOOM_EVENT:
						// Zoom levels below 3 are raised to 3 before refreshing, e.g. level 1
						// becomes 3; a zoom change also changes the visible area, so reports are
						// fetched again.
						if(mapView.getZoomLevel() < 3){
							mapController.setZoom(3);
						}
						scheduleImmediateMapUpdate(IMMEDIATE_JUST_NOW);
						break;
					}

					super.handleMessage(msg);
				}
			};
		}
	}

	/**
	 * Queues the next regular refresh 180000 ms (3 minutes) ahead; unlike the user-triggered
	 * variants, it ignores isRefreshingMap.
	 */
	private synchronized void scheduleMapUpdate() {
		mapHandler.sendEmptyMessageDelayed(MSG_UPDATE_MAP, 180000);
	}

	/**
	 * Map update that was immediately started by the user
	 * NOT from the regular fetch interval!
	 */

	private void scheduleImmediateMapUpdate(int howImmediate) {
		// Only one user-triggered refresh may be pending. Two messages are queued: a delayed one
		// chosen by howImmediate and, if the map is showing, one right away. Called from onCreate,
		// mapShowing is still false, so only the 1500 ms message is sent, and by the time it
		// arrives onResume has set mapShowing.
		if(!isRefreshingMap()){
			isRefreshingMap = true;
	
			Utils.debugFunc("Called scheduleImmediateMapUpdate");
			
			// IMMEDIATE_DELAY_1_HALF_SEC waits 1500 ms, IMMEDIATE_DELAY_3_SEC waits 3000 ms, and
			// any other value, including IMMEDIATE_JUST_NOW, waits 500 ms.
			if(howImmediate == IMMEDIATE_DELAY_1_HALF_SEC){
				mapHandler.sendEmptyMessageDelayed(MSG_UPDATE_MAP, 1500);
			}else if(howImmediate == IMMEDIATE_DELAY_3_SEC){
				mapHandler.sendEmptyMessageDelayed(MSG_UPDATE_MAP, 3000);
			}else{
				mapHandler.sendEmptyMessageDelayed(MSG_UPDATE_MAP, 500);
			}
			
			
			if(mapHandler != null && mapShowing){
				mapHandler.sendEmptyMessage(MSG_UPDATE_MAP);
			}
		}
	}
	
	/**
	 * Queues a single fetch 4000 ms ahead and clears the first-login preference so later launches
	 * skip it; nothing happens while another refresh is pending.
	 */
	private void scheduleMapUpdateFirstLogin() {
		if(!isRefreshingMap()){
			isRefreshingMap = true;
			
			Utils.debugFunc("Called first login map fetch");
			
			if(mapHandler != null){
				mapHandler.sendEmptyMessageDelayed(MSG_UPDATE_MAP, 4000);
			}
			
			Preferences.setIsFirstLogin(this, false);
		}
	}
	
	private boolean isRefreshingMap(){
		return isRefreshingMap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.debugFunc("MapScreen onAR called");
		switch (requestCode) {
		// Request code 1 matches startActivityForResult from the locations button. Result code
		// AR_GO_TO_LOCATION means a location was chosen.
		case (1) : {
			if (resultCode == Constants.AR_GO_TO_LOCATION) {
				// onActivityResult runs before onResume, so this flag is still set when onResume
				// runs and stops it from re-centring on the user.
				this.cameFromLocationScreen = true;
				Utils.debugFunc("Got location from favorites.");
				// Missing extras default to 0, which centres on latitude 0, longitude 0.
				Double lat1 = data.getDoubleExtra("EXTRA_HAS_LOCATION_LATITUDE", 0f);
				Double lon1 = data.getDoubleExtra("EXTRA_HAS_LOCATION_LONGITUDE", 0f);

				int lat = (int)(lat1*1E6);
				int lng = (int)(lon1*1E6);
				GeoPoint point = new GeoPoint(lat, lng);
				mapController.animateTo(point);
				// The fetch reads the visible corners when it runs, so delaying it 1500 ms lets it
				// see the map after the animation has had time to move it.
				scheduleImmediateMapUpdate(IMMEDIATE_DELAY_1_HALF_SEC);
			}
			break;
		} 
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_screen);
		// Configure the Map
		
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(!Preferences.getShowNetworkMap(this));
		
		// The drawables must be loaded before drawClouds renders any marker, because the renderer
		// reads these fields.
		loadDrawableClouds();
		
		mapController = mapView.getController();
		// Redraws the map once more after 3000 ms.
		mapView.postInvalidateDelayed(3000);
		
		// The same instance is shared across screens, so this screen only subscribes and does not
		// own it.
		locaware = LocationAware.getInstance();
		locaware.addObserver(this);
		
		// createHandler must run before drawOnlyUserLocation, which passes mapHandler to
		// MeOverlay, and before scheduleImmediateMapUpdate, which posts to it.
		createHandler();

		LinearLayout llRequests = (LinearLayout) findViewById(R.id.ll_ms_requests);
		llRequests.setOnClickListener(this);

		LinearLayout llStatistics = (LinearLayout) findViewById(R.id.ll_ms_statistics);
		llStatistics.setOnClickListener(this);

		LinearLayout llLocations = (LinearLayout) findViewById(R.id.ll_ms_locations);
		llLocations.setOnClickListener(this);

		LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_ms_search);
		llSearch.setOnClickListener(this);
		
		// drawOnlyUserLocation replaces this manager at once; the map shows only the user marker
		// until the first fetch draws the clouds.
		overlayManager = new OverlayManager(getApplication(), mapView);
		drawOnlyUserLocation();
		
		// mapShowing is still false here, so only the delayed message is queued.
		scheduleImmediateMapUpdate(IMMEDIATE_DELAY_1_HALF_SEC);
		
		if(Preferences.getIsFirstLogin(this)){
			scheduleMapUpdateFirstLogin();
		}
	}


	@Override
	protected boolean isRouteDisplayed() {
		// Don't care about this returned value, only called for certain things
		return false;
	}

	/**
	 * Marker images, one per weather condition, loaded once by loadDrawableClouds and shared by
	 * every marker that drawClouds renders; the renderer casts them to BitmapDrawable.
	 */
	Drawable cloudCold;
	Drawable cloudFreezing;
	Drawable cloudFresh;
	Drawable cloudGood;
	Drawable cloudGreat;
	Drawable cloudHell;
	Drawable cloudHot;
	Drawable cloudOk;
	Drawable cloudPerfect;
	Drawable cloudUnknown;

	/**
	 * Drawn over the cloud when a report has details.
	 */
	Drawable plusSign;

	/**
	 * Modifier icons for amounts 1 to 3; an expanded popup shows one icon for each non-zero
	 * modifier.
	 */
	Drawable rainyAmount1;
	Drawable rainyAmount2;
	Drawable rainyAmount3;

	Drawable snowyAmount1;
	Drawable snowyAmount2;
	Drawable snowyAmount3;

	Drawable windyAmount1;
	Drawable windyAmount2;
	Drawable windyAmount3;
	
	Drawable cloudyAmount1;
	Drawable cloudyAmount2;
	Drawable cloudyAmount3;
	
	/**
	 * Loads the cloud and modifier images into memory
	 */
	
	private void loadDrawableClouds(){
		Resources res = getResources();
		cloudCold = res.getDrawable(R.drawable.map_cold);
		cloudFreezing = res.getDrawable(R.drawable.map_freezing);
		cloudFresh = res.getDrawable(R.drawable.map_fresh);
		cloudGood = res.getDrawable(R.drawable.map_good);
		cloudGreat = res.getDrawable(R.drawable.map_great);
		cloudHell = res.getDrawable(R.drawable.map_hell);
		cloudHot = res.getDrawable(R.drawable.map_hot);
		cloudOk = res.getDrawable(R.drawable.map_ok);
		cloudPerfect = res.getDrawable(R.drawable.map_perfect);
		cloudUnknown = res.getDrawable(R.drawable.map_unknown);

		plusSign = res.getDrawable(R.drawable.map_extrastatus_indicator);

		rainyAmount1 = res.getDrawable(R.drawable.map_rainy_1);
		rainyAmount2 = res.getDrawable(R.drawable.map_rainy_2);
		rainyAmount3 = res.getDrawable(R.drawable.map_rainy_3);

		snowyAmount1 = res.getDrawable(R.drawable.map_snowy_1);
		snowyAmount2 = res.getDrawable(R.drawable.map_snowy_2);
		snowyAmount3 = res.getDrawable(R.drawable.map_snowy_3);

		windyAmount1 = res.getDrawable(R.drawable.map_windy_1);
		windyAmount2 = res.getDrawable(R.drawable.map_windy_2);
		windyAmount3 = res.getDrawable(R.drawable.map_windy_3);
		
		cloudyAmount1 = res.getDrawable(R.drawable.map_cloudy_1);
		cloudyAmount2 = res.getDrawable(R.drawable.map_cloudy_2);
		cloudyAmount3 = res.getDrawable(R.drawable.map_cloudy_3);
	}
	

	/**************************************************************
	 * Function checks if clouds overlap on screen (closer than 30px
	 * horizontally and 28px vertically)
	 * If they don't, we can show them
	 * If they do, show the older one only
	 **************************************************************/

	private void filterOverlapingClouds(ArrayList<ReportItem> repItems){
		// True means the cloud is kept; it becomes false when an older cloud overlaps it.
		boolean isYoungest;
		boolean continueComparison;
		
		Utils.debugFunc("Original clouds list size: "+repItems.size());

		// Taken once, so every cloud is projected with the same map position and zoom.
		Projection projection = this.mapView.getProjection();
		
		ArrayList<ReportItem> filteredRepItems = new ArrayList<ReportItem>(10);
		
		// Each cloud is compared with every other cloud, so the work grows with the square of the
		// list size.
		for (ReportItem repItem : repItems){
			isYoungest = true;
			continueComparison = true;
			int i=0;
			
			// Report coordinates are in degrees; GeoPoint needs microdegrees.
			GeoPoint cloudG1 = new GeoPoint(
					(int)((repItem.getLatitude())*1E6),
					(int)((repItem.getLongitude())*1E6));
			Point cloud1 = new Point();
			projection.toPixels(cloudG1, cloud1);
			
			/**
			 * Only for zoom level bigger than 3 do we check for dupl-cloud
			 */
			if(this.mapView.getZoomLevel() > 3){
				// Scans from index 0. The end flag is set before the same-item check, so the loop
				// still stops when the last entry is the cloud itself; with a single cloud, the
				// only pass compares it with itself and ends.
				while(continueComparison){
					ReportItem  repItem2 = repItems.get(i);
					i++;

					if(i >= repItems.size()){
						continueComparison=false;
					}
					// Items that share a key_id are never compared, so both stay.
					if(repItem2.getKey_id() == repItem.getKey_id()) continue;
					
					GeoPoint cloudG2 = new GeoPoint(
							(int)((repItem2.getLatitude())*1E6),
							(int)((repItem2.getLongitude())*1E6));
					Point cloud2 = new Point();
					projection.toPixels(cloudG2, cloud2);

					/**
					 * This if catches the clouds that overlaps
					 */
					
					if(Math.abs(cloud1.x - cloud2.x) < 30 && Math.abs(cloud1.y - cloud2.y) < 28){
						/**
						 * An older overlapping cloud is kept instead, so we can move along
						 */
						if(repItem.getTimestamp() > repItem2.getTimestamp()){
							// Example: A at pixel (100,100) with timestamp 10 and B at (120,110)
							// with timestamp 20 differ by 20 < 30 and 10 < 28, so B, the newer
							// one, is dropped and A is kept. Equal timestamps drop neither.
							// Stopping here skips the rest of the scan.
							isYoungest = false;
							continueComparison = false;
						}
					}
				}
			}
			if(isYoungest){
				filteredRepItems.add(repItem);
			}
			
			
		}

		Utils.debugFunc("Filtered clouds list size: "+filteredRepItems.size());
		
		// At zoom 3 or less no comparison runs, so every cloud is kept and this list holds them
		// all.
		this.filteredReportsList = filteredRepItems;

		// Draws the filtered list when filtering ran, and the input list itself otherwise.
		if(this.mapView.getZoomLevel() >3){
			drawClouds(this.filteredReportsList);
		}else{
			drawClouds(repItems);
		}
	}

	
	/**
	 * Clears every overlay, makes a fresh OverlayManager and adds only the user marker, placed at
	 * the current location or, when none is known yet, at the dummy coordinates from Constants.
	 */
	public void drawOnlyUserLocation(){
		mapView.getOverlays().clear();
		overlayManager = new OverlayManager(getApplication(), mapView);
		
		if(this.locaware.hasLocation()){
			Utils.debugFunc("Will draw user location overlay");
			MeOverlay meOverlay = new MeOverlay(
					mapView, overlayManager, this, 
					locaware.getLocation().getLatitude(),
					locaware.getLocation().getLongitude(),
					mapHandler);
			meOverlay.addToOverlayStack();
		}else{
			Utils.debugFunc("Will draw user location overlay - dummy");
			MeOverlay meOverlay = new MeOverlay(mapView, overlayManager, this, Constants.DUMMY_LATITUDE, Constants.DUMMY_LONGITUDE, mapHandler);
			meOverlay.addToOverlayStack();
		}
		
		overlayManager.populate();
	}
	
	/**
	 * Rebuilds the map from scratch: all overlays are removed, the user marker is added first,
	 * then one ManagedOverlay per report in list order, so later reports are drawn over earlier
	 * ones. Because everything is recreated, render caches and tap listeners from the previous
	 * call are dropped. Callers pass the filtered list, a reordered copy from a tap, or the list
	 * with one entry appended.
	 */
	public void drawClouds(final ArrayList<ReportItem> repItems){
		mapView.getOverlays().clear();
		
		overlayManager = new OverlayManager(getApplication(), mapView);

		if(this.locaware.hasLocation()){
			MeOverlay meOverlay = new MeOverlay(mapView, overlayManager, this, locaware.getLocation().getLatitude(), locaware.getLocation().getLongitude(), mapHandler);
			meOverlay.addToOverlayStack();
		}else{
			MeOverlay meOverlay = new MeOverlay(mapView, overlayManager, this, Constants.DUMMY_LATITUDE, Constants.DUMMY_LONGITUDE, mapHandler);
			meOverlay.addToOverlayStack();
		}
		
		for (final ReportItem repItem : repItems){
			// cloudGood is only the default marker; the custom renderer below picks the real
			// image.
			ManagedOverlay managedOverlay = overlayManager.createOverlay(cloudGood);
			managedOverlay.createItem(new GeoPoint((int)((repItem.getLatitude())*1E6), (int)(repItem.getLongitude()*1E6)));
			
			managedOverlay.setCustomMarkerRenderer(new MarkerRenderer() {
				public Drawable render(final ManagedOverlayItem item, final Drawable defaultMarker, final int bitState) {
					
					Drawable customRenderedDrawable;

					int middleHorizontal;
					
					Paint cloudPaint;

					/**
					 * Fetch from cache (available since Android 2.3 Gingerbread)
					 */

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && item.getCustomRenderedDrawable() != null && !repItem.isClicked()){
						customRenderedDrawable = item.getCustomRenderedDrawable();
					}else{

						// Fallback used when the condition matches none of the cases below; the
						// cast needs the default marker to be a BitmapDrawable.
						BitmapDrawable b = (BitmapDrawable)defaultMarker;

						/**
						 * The main cloud
						 */
						
						switch (repItem.getCondition()){
						case Constants.CONDITION_HELL: b = (BitmapDrawable)cloudHell;break;
						case Constants.CONDITION_HOT: b = (BitmapDrawable)cloudHot;break;
						case Constants.CONDITION_PERFECT: b = (BitmapDrawable)cloudPerfect;break;
						case Constants.CONDITION_GREAT: b = (BitmapDrawable)cloudGreat;break;
						case Constants.CONDITION_GOOD: b = (BitmapDrawable)cloudGood;break;
						case Constants.CONDITION_OK: b = (BitmapDrawable)cloudOk;break;
						case Constants.CONDITION_COOL: b = (BitmapDrawable)cloudFresh;break;
						case Constants.CONDITION_COLD: b = (BitmapDrawable)cloudCold;break;
						case Constants.CONDITION_FREEZING: b = (BitmapDrawable)cloudFreezing;break;
						case Constants.CONDITION_REQUEST: b = (BitmapDrawable)cloudUnknown;break;
						}

						/**
						 * Sized based on the main cloud
						 */
						
						int sizeW = b.getMinimumWidth();
						int sizeH = b.getMinimumHeight();
						
						Drawable popup;

						/**
						 * Bubble
						 */
							switch (repItem.getNumModifiers()) {
							// The bubble image is picked by modifier count, 1 to 4; any other
							// count, including 0, uses the details bubble.
							case 1:
								popup = getResources().getDrawable(R.drawable.popup1);			
								break;
							case 2:
								popup = getResources().getDrawable(R.drawable.popup2);			
								break;
							case 3:
								popup = getResources().getDrawable(R.drawable.popup3);			
								break;
							case 4:
								popup = getResources().getDrawable(R.drawable.popup4);			
								break;
							default:
								popup = getResources().getDrawable(R.drawable.popup_details);
								break;
							}

						BitmapDrawable popupB = null;
						
						// An expanded cloud takes the popup's width and stacks popup, a 5 px gap
						// and the cloud vertically. Example: a 40x30 cloud and a 120x60 popup give
						// a 120x95 bitmap.
						if(repItem.isClicked()){
							popupB = (BitmapDrawable) popup;
							sizeW = popupB.getMinimumWidth();
							sizeH += popupB.getMinimumHeight() + VERT_SEP_POPUP;									
						}
						
						// Horizontal centre of the final bitmap, used to centre the cloud under
						// the popup and to set the bounds.
						middleHorizontal = sizeW/2;

						/**
						 * Initialise bitmap where we'll do the rendering
						 */
						
						Bitmap bitmap = Bitmap.createBitmap(
								sizeW, 
								sizeH, 
								Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						
						
						// Requests are drawn fully opaque; reports use their transparency value as
						// the alpha channel, which Paint reads on a 0 to 255 scale.
						cloudPaint = new Paint();
						
						if(repItem.is_request()){
							cloudPaint.setARGB(255, 50, 50, 50);
						}else{
							cloudPaint.setARGB((repItem.getTransparency()), 50, 50, 50);
						}

						Projection projection = mapView.getProjection();
						GeoPoint geoPoint = new GeoPoint((int)((repItem.getLatitude())*1E6), (int)(repItem.getLongitude()*1E6));
						Point point = new Point();
						projection.toPixels(geoPoint, point);

						/**
						 * When clicked, the main cloud sits centered below the popup
						 */
							
						Bitmap bitmapCloud = b.getBitmap();

						// In the 120x95 example, the 40x30 cloud lands at x = 60 - 20 = 40 and y =
						// 95 - 30 = 65, bottom-aligned under the popup. A collapsed bitmap is
						// exactly the cloud, drawn at the origin.
						if(repItem.isClicked()){
							canvas.drawBitmap(bitmapCloud, 
									middleHorizontal - bitmapCloud.getWidth()/2, 
									sizeH - bitmapCloud.getHeight(), cloudPaint);								
						}else{
							canvas.drawBitmap(bitmapCloud, 0, 0, cloudPaint);								
						}
						
						/**
						 * Draw the + if needed
						 */
						if(repItem.getHasDetails()){
							// The plus sign is drawn at the cloud's own origin in both layouts, so
							// it sits over the cloud's top-left area.
							Bitmap bitmap2 = ((BitmapDrawable)plusSign).getBitmap();
							
							if(repItem.isClicked()){
								canvas.drawBitmap(bitmap2, 
										middleHorizontal - bitmapCloud.getWidth()/2, 
										sizeH - bitmapCloud.getHeight(), cloudPaint);
							}else{
								canvas.drawBitmap(bitmap2, 0, 0, cloudPaint);								
							}
							
						}

						/**
						 * Details
						 */
						
						if(repItem.isClicked()){
							// White, opaque paint, so the popup and its icons ignore the report's
							// transparency.
							Paint normalPaint = new Paint();
							normalPaint.setARGB(255, 255, 255, 255);

							Bitmap bitmapPopUp = popupB.getBitmap();

							/**
							 * Drawing of the popup
							 */
							canvas.drawBitmap(bitmapPopUp, 0, 0, normalPaint);

								// Modifier icons are laid out left to right from x = 25 at y = 10,
								// and each one moves the next slot by its width plus 8 px; two 20
								// px icons land at x = 25 and x = 53.
								int posMod = 25;

								int modifierGap = 8;
								
								/**
								 * CLOUDY - might not have any
								 */
								if(repItem.getCloudy_modifier() > 0){
									
									// Amounts 1 to 3 select the icon; bitmapPopUp is reused to
									// hold the current icon.
									switch (repItem.getCloudy_modifier()) {
									case 1:
										bitmapPopUp = ((BitmapDrawable)cloudyAmount1).getBitmap();
										break;
									case 2:
										bitmapPopUp = ((BitmapDrawable)cloudyAmount2).getBitmap();
										break;
									case 3:
										bitmapPopUp = ((BitmapDrawable)cloudyAmount3).getBitmap();
										break;
									default:
										break;
									}
									
									canvas.drawBitmap(bitmapPopUp, posMod, 10, normalPaint);
									posMod += bitmapPopUp.getWidth() + modifierGap;
								}else{
									// The details text appears only when there is no cloudy icon
									// and no plus sign. It is drawn at x = 25 with its baseline at
									// y = 38, using the font size from resources.
									if(!repItem.getHasDetails()){
										/**
										 * No modifiers and no details: show the "details" text
										 */
										String detailsText = getString(R.string.details);
										normalPaint.setAntiAlias(true); 
										normalPaint.setTextSize(getResources().getInteger(R.integer.details_font_size));
										canvas.drawText(detailsText, posMod, 38, normalPaint);	
									}
								}

								/**
								 * RAIN - might not have any
								 */
								if(repItem.getRainy_modifier() > 0){
									// Rain, snow and wind follow the same pattern, each taking the
									// next free slot, so a report with only wind shows its icon at
									// x = 25.
									switch (repItem.getRainy_modifier()) {
									case 1:
										bitmapPopUp = ((BitmapDrawable)rainyAmount1).getBitmap();
										break;
									case 2:
										bitmapPopUp = ((BitmapDrawable)rainyAmount2).getBitmap();
										break;
									case 3:
										bitmapPopUp = ((BitmapDrawable)rainyAmount3).getBitmap();
										break;
									default:
										break;
									}
									
									canvas.drawBitmap(bitmapPopUp, posMod, 10, normalPaint);
									posMod += bitmapPopUp.getWidth() + modifierGap;
								}
								
								/**
								 * Snowy STUFF - might not have any
								 */
								if(repItem.getSnowy_modifier() > 0){
									switch (repItem.getSnowy_modifier()) {
									case 1:
										bitmapPopUp = ((BitmapDrawable)snowyAmount1).getBitmap();
										break;
									case 2:
										bitmapPopUp = ((BitmapDrawable)snowyAmount2).getBitmap();
										break;
									case 3:
										bitmapPopUp = ((BitmapDrawable)snowyAmount3).getBitmap();
										break;
									default:
										break;
									}
									
									canvas.drawBitmap(bitmapPopUp, posMod, 10, normalPaint);
									posMod += bitmapPopUp.getWidth() + modifierGap;
								}
								
								/**
								 * WINDY - might not have any
								 */
								if(repItem.getWindy_modifier() > 0){
									switch (repItem.getWindy_modifier()) {
									case 1:
										bitmapPopUp = ((BitmapDrawable)windyAmount1).getBitmap();
										break;
									case 2:
										bitmapPopUp = ((BitmapDrawable)windyAmount2).getBitmap();
										break;
									case 3:
										bitmapPopUp = ((BitmapDrawable)windyAmount3).getBitmap();
										break;
									default:
										break;
									}
									
									canvas.drawBitmap(bitmapPopUp, posMod, 10, normalPaint);
									posMod += bitmapPopUp.getWidth() + modifierGap;
								}
						}
						
						/**
						 * Need to return as drawable
						 */
						customRenderedDrawable = new BitmapDrawable(bitmap);
						/**
						 * Anchor: half of the image width to the left,
						 * the entire height upwards, bottom sitting on the point
						 */
						customRenderedDrawable.setBounds(-sizeW/2, -sizeH, middleHorizontal, 0);
						
						// Only collapsed renders are cached, so collapsing a cloud later builds a
						// fresh small image instead of reusing the popup image.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !repItem.isClicked()){
							item.setCustomRenderedDrawable(customRenderedDrawable);
						}
					}

					
					return customRenderedDrawable;
				}
			});
			// Only single taps are handled; the other callbacks do nothing, and those that return
			// a value return false.
			managedOverlay.setOnOverlayGestureListener(new ManagedOverlayGestureDetector.OnOverlayGestureListener() {

				public boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay) {
					return false;
				}

				public void onLongPressFinished(MotionEvent e,
						ManagedOverlay overlay, GeoPoint point,
						ManagedOverlayItem item) {
				}

				public boolean onDoubleTap(MotionEvent e,
						ManagedOverlay overlay, GeoPoint point,
						ManagedOverlayItem item) {
					return false;
				}

				public void onLongPress(MotionEvent e,
						ManagedOverlay overlay) {
				}

				public boolean onScrolled(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY,
						ManagedOverlay overlay) {
					return false;
				}

				// Acts on repItem, the report captured for this overlay in the loop; item is used
				// only to tell whether a marker of this overlay was hit.
				public boolean onSingleTap(MotionEvent e,
						ManagedOverlay overlay, GeoPoint point,
						ManagedOverlayItem item) {
					
					boolean returnedValue = false;
					
					/**
					 * To ensure that an item was touched - there might be void spaces on the overlay
					 */
					if(item!=null){
						/**
						 * Projection is what transforms co-ordinates between real and screen
						 */
						Projection projection = mapView.getProjection();

						// The tap and the report are both projected to screen pixels, so every
						// threshold below is in pixels and does not depend on zoom.
						GeoPoint geoPoint = new GeoPoint((int)((repItem.getLatitude())*1E6), (int)(repItem.getLongitude()*1E6));

						/**
						 * Point1 is the geopoint of the click translated as it would be seen on the screen
						 * Point2 is that of the repItem
						 */
						Point pt = new Point();
						projection.toPixels(point, pt);
						
						Point pt2 = new Point();
						projection.toPixels(geoPoint, pt2);

						/**
						 * COMPARE THE 2 POINTS
						 */
						
						int difX = Math.abs(pt.x - pt2.x);
						int difY = Math.abs(pt.y - pt2.y);

						// A collapsed cloud expands when the tap is within 44 px of its anchor on
						// both axes; every other report is collapsed, so at most one popup shows.
						if(!repItem.isClicked()){
							if(difX < 44 && difY < 44){
								repItem.setClicked(true);
								
								for (ReportItem rpAux : repItems) {
									if(rpAux.getKey_id() != repItem.getKey_id()){
										rpAux.setClicked(false);
									}
								}

								/**
								 * The clicked must always go in front
								 */
								ArrayList<ReportItem> repItemsAux = new ArrayList<ReportItem>();
								
								// Unclicked reports go first and the clicked one last, so
								// drawClouds adds it last and it is drawn on top. Example: [A, B*,
								// C] becomes [A, C, B*].
								for (ReportItem rpAux : repItems) {
									if(!rpAux.isClicked()){
										repItemsAux.add(rpAux);
									}
								}
								
								for (ReportItem rpAux : repItems) {
									if(rpAux.isClicked()){
										repItemsAux.add(rpAux);
									}
								}
								
								// This redraw replaces every overlay, including the one whose
								// listener is running; filteredReportsList keeps its old order.
								drawClouds(repItemsAux);
							}
						}else{
							/**
							 * Low density screens use smaller thresholds
							 */
							if((getResources().getDisplayMetrics().densityDpi) == DisplayMetrics.DENSITY_LOW){
								// Low-density thresholds: a tap at least 50 px above the anchor
								// opens details, and a tap within 18 px of the anchor collapses
								// the popup.
								if(!ignoreSngTouch){
									
									// Screen y grows downward, so a negative value means the tap
									// was above the anchor, in the popup area. Example: anchor y
									// 200 and tap y 140 give -60, which opens details.
									int rawY = (pt.y - pt2.y);
									Utils.debugFunc("RAW Y Dif: "+rawY);
									if(rawY <= -50){
										// Requests open the same screen in request mode with the
										// tapped point, the user's current location, the requestor
										// and key_id, and are flagged to stay out of history and
										// recents. Reports open it with their location, location
										// name and reporter token.
										if(repItem.is_request()){
											Intent fillReqquest = new Intent(MapScreen.this, ProfileSimpleDetailsScreen.class);
											fillReqquest.putExtra("EXTRA_IS_REQUEST", true);
											fillReqquest.putExtra("EXTRA_REQUEST_LOC1_LAT", repItem.getLatitude());
											fillReqquest.putExtra("EXTRA_REQUEST_LOC1_LON", repItem.getLongitude());
											fillReqquest.putExtra("EXTRA_REQUEST_LOC2_LAT", locaware.getLocation().getLatitude());
											fillReqquest.putExtra("EXTRA_REQUEST_LOC2_LON", locaware.getLocation().getLongitude());
											fillReqquest.putExtra("EXTRA_IS_REQUEST_REQUESTOR", repItem.getRequestor());
											fillReqquest.putExtra("EXTRA_IS_REQUEST_KEYID", repItem.getKey_id());
											fillReqquest.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
											
											startActivity(fillReqquest);
										}else{

											Intent seeDetails = new Intent(MapScreen.this, ProfileSimpleDetailsScreen.class);
											seeDetails.putExtra("EXTRA_HAS_LOCATION", true);
											seeDetails.putExtra("EXTRA_HAS_LOCATION_LATITUDE", repItem.getLatitude());
											seeDetails.putExtra("EXTRA_HAS_LOCATION_LONGITUDE", repItem.getLongitude());
											seeDetails.putExtra("EXTRA_HAS_LOCATION_NAME", repItem.getLocation_name());
											seeDetails.putExtra("EXTRA_USER_ID", repItem.getReporter_token());
											startActivity(seeDetails);												
										}
									}else{
										// A tap on the cloud itself collapses it; no redraw is
										// called here, so the change shows at the next render,
										// which reads isClicked.
										if(difX < 18 && difY < 18){
											repItem.setClicked(false);
										}
									}
									returnedValue = true;
								}else{
									// The swallowed tap only resets the flag.
									ignoreSngTouch = false;
								}
								
							}
							else{
								if(!ignoreSngTouch){
									// Other densities use 100 px above the anchor to open details
									// and 37 px to collapse. Example: anchor y 400 and tap y 290
									// give -110, so details open.
									if((pt.y - pt2.y) <= -100){
										/**
										 * WILL GO TO DETAILS SCREEN
										 */
										if(repItem.is_request()){
											Intent fillReqquest = new Intent(MapScreen.this, ProfileSimpleDetailsScreen.class);
											fillReqquest.putExtra("EXTRA_IS_REQUEST", true);
											fillReqquest.putExtra("EXTRA_REQUEST_LOC1_LAT", repItem.getLatitude());
											fillReqquest.putExtra("EXTRA_REQUEST_LOC1_LON", repItem.getLongitude());
											fillReqquest.putExtra("EXTRA_REQUEST_LOC2_LAT", locaware.getLocation().getLatitude());
											fillReqquest.putExtra("EXTRA_REQUEST_LOC2_LON", locaware.getLocation().getLongitude());
											fillReqquest.putExtra("EXTRA_IS_REQUEST_REQUESTOR", repItem.getRequestor());
											fillReqquest.putExtra("EXTRA_IS_REQUEST_KEYID", repItem.getKey_id());
											fillReqquest.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
											
											startActivity(fillReqquest);
										}else{
											Intent seeDetails = new Intent(MapScreen.this, ProfileSimpleDetailsScreen.class);
											seeDetails.putExtra("EXTRA_HAS_LOCATION", true);
											seeDetails.putExtra("EXTRA_HAS_LOCATION_LATITUDE", repItem.getLatitude());
											seeDetails.putExtra("EXTRA_HAS_LOCATION_LONGITUDE", repItem.getLongitude());
											seeDetails.putExtra("EXTRA_HAS_LOCATION_NAME", repItem.getLocation_name());
											seeDetails.putExtra("EXTRA_USER_ID", repItem.getReporter_token());
											startActivity(seeDetails);												
										}
										returnedValue = true;
									}else{
										if(difX < 37 && difY < 37){
											repItem.setClicked(false);
										}
									}
								}else{
									ignoreSngTouch = false;
								}
							}
						}

						// Any hit on a marker consumes the tap, whatever branch ran, and overrides
						// the values set above.
						returnedValue = true; 
					}else{
						returnedValue = false;
					}
					return returnedValue;
				}
			});
		}
		
		overlayManager.populate();

	}

	/**
	 * Stops repeated long-press messages from stacking dialogs; either button and a cancel clear
	 * it.
	 */
	private boolean requestDialogShown = false;
	
	/**
	 * Asks the user to confirm a weather request at gpoint. Confirming stores the coordinates,
	 * starts geocoding that point in the background, which later posts
	 * MSG_MAKE_REQUEST_AFTER_LOCATION_NAME, and draws a local request cloud at once before queuing
	 * a refresh.
	 */
	private void doWeddarRequestDialog(final GeoPoint gpoint){

		Utils.debugFunc("Must show weddar request dialog");
		
		if(!requestDialogShown){
			requestDialogShown = true;
			
			AlertDialog.Builder weddar_request_dialog = new AlertDialog.Builder(this);
			weddar_request_dialog.setMessage(R.string.weddar_request_text)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					requestDialogShown = false;
					
					// GeoPoint holds microdegrees; dividing by 1E6 gives degrees, e.g. 38716667
					// becomes 38.716667. The provider name only labels the Location.
					Location loc1Aux = new Location(LocationManager.GPS_PROVIDER);
					loc1Aux.setLatitude(gpoint.getLatitudeE6()/1E6);
					loc1Aux.setLongitude(gpoint.getLongitudeE6()/1E6);
					
					MapScreen.this.requestLatitude = gpoint.getLatitudeE6()/1E6;
					MapScreen.this.requestLongitude = gpoint.getLongitudeE6()/1E6;
					
					// Runs on another thread and returns at once, so the entry below uses the
					// names LocationAware already held, not the ones for this point.
					getLocationName(loc1Aux);
					
					// Request-form constructor: longitude comes before latitude, and key_id is -1
					// for this local entry. The next download replaces filteredReportsList as a
					// whole.
					ReportItem repItemAux = new ReportItem(
							MapScreen.this.locaware.getLocationName(), 
							new Date().getTime(), 
							MapScreen.this.locaware.getSpecificLocationName(),
							gpoint.getLongitudeE6()/1E6, 
							gpoint.getLatitudeE6()/1E6,
							-1, 
							Preferences.getUserToken(MapScreen.this));
					
					filteredReportsList.add(repItemAux);
					
					drawClouds(filteredReportsList);
					// If a refresh is already pending, this call does nothing.
					scheduleImmediateMapUpdate(IMMEDIATE_JUST_NOW);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					requestDialogShown = false;
					// cancel also fires the cancel listener below, which clears the flag a second
					// time.
					dialog.cancel();
				}
			});


			weddar_request_dialog.setTitle(R.string.weddar_request_dialog_title);

			weddar_request_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					requestDialogShown = false;
				}
			});

			AlertDialog alert = weddar_request_dialog.create();
			alert.show();
		}
	}


	/**
	 * Value 4 shares the handler's switch with MSG_UPDATE_MAP and the Constants codes; Java
	 * requires case labels to be distinct constants, so a clash would not compile.
	 */
	private static final int MSG_MAKE_REQUEST_AFTER_LOCATION_NAME = 4;
	
	/**
	 * These are not final, so they cannot be case labels; scheduleImmediateMapUpdate compares them
	 * with ==.
	 */
	private int IMMEDIATE_JUST_NOW = 1;
	private int IMMEDIATE_DELAY_1_HALF_SEC = 2;
	private int IMMEDIATE_DELAY_3_SEC = 3;
	
	/**
	 * Names from the background geocoder for the pending request, read by the handler when it
	 * builds the service intent; empty until geocoding succeeds.
	 */
	private String requestLocationName = "";
	private String requestLocationNameSpecific = "";
	
	/**
	 * Observer callback from LocationAware. The string "report" means a report was just made; it
	 * is appended from locaware.getReportItem() and drawn at once. Any other data is treated as a
	 * location change, including null, whose equals call throws and is caught.
	 */
	@Override
	public void update(Observable observable, Object data){
		
		boolean isImmediateReport = false;
		
		try{
			if(data.equals("report")){
				Utils.debugFunc("Must do immediate feedback to map");
				
				isImmediateReport = true;
				
				filteredReportsList.add(locaware.getReportItem());
				drawClouds(filteredReportsList);
			}
		}catch(Exception e){
			// Any failure, such as null data or an error while drawing, falls through to location
			// handling.
			isImmediateReport = false;
		}
		
		if(!isImmediateReport){
			Utils.debugFunc("New update from LocationAware to MapScreen. New location accuracy is:"+locaware.getLocation().getAccuracy());
			int lat = (int)(locaware.getLocation().getLatitude()*1E6);
			int lng = (int)(locaware.getLocation().getLongitude()*1E6);
			GeoPoint point = new GeoPoint(lat, lng);

			// An "unknown" name starts background geocoding of the current location; null as the
			// argument means no request is sent afterwards.
			if(locaware.getLocationName().equals("unknown")){
				getLocationName(null);
			}

			/**
			 * Code for when we first go to user
			 */
			if(!firstTimeGoneToUser){
				// Only the first fix moves the map and triggers a refresh, delayed 3000 ms; later
				// fixes leave the view as it is.
				firstTimeGoneToUser = true;
				mapController.animateTo(point);
				scheduleImmediateMapUpdate(IMMEDIATE_DELAY_3_SEC);
			}
		}
		
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.ll_ms_locations:
			Intent locationsScreen = new Intent(MapScreen.this, LocationsScreen.class);
			locationsScreen.putExtra("EXTRA_HAS_LOCATION_LATITUDE", locaware.getLocation().getLatitude());
			locationsScreen.putExtra("EXTRA_HAS_LOCATION_LONGITUDE", locaware.getLocation().getLongitude());
			// Request code 1 ties this to onActivityResult, which moves the map to the chosen
			// location.
			startActivityForResult(locationsScreen, 1);
			break;
		case R.id.ll_ms_requests:
			Intent requestsScreen = new Intent(MapScreen.this, RequestsScreen.class);
			// The top-right and bottom-left pixels give the corners of the visible area, passed as
			// LOC1 and LOC2 in degrees, the same way fetchReportsList builds its query.
			GeoPoint point1 = mapView.getProjection().fromPixels(mapView.getWidth(),0);
			GeoPoint point2 = mapView.getProjection().fromPixels(0,mapView.getHeight());

			final Double p1lat = point1.getLatitudeE6()/1e6;
			final Double p1lon = point1.getLongitudeE6()/1e6;
			final Double p2lat = point2.getLatitudeE6()/1e6;
			final Double p2lon = point2.getLongitudeE6()/1e6;

			requestsScreen.putExtra("EXTRA_REQUEST_LOC1_LAT", p1lat);
			requestsScreen.putExtra("EXTRA_REQUEST_LOC1_LON", p1lon);
			requestsScreen.putExtra("EXTRA_REQUEST_LOC2_LAT", p2lat);
			requestsScreen.putExtra("EXTRA_REQUEST_LOC2_LON", p2lon);
			startActivity(requestsScreen);
			break;
		case R.id.ll_ms_statistics:
			
			// Counts the last downloaded, unfiltered list, so clouds hidden by overlap still
			// count; with no list yet, or an empty one, a toast is shown instead.
			if(reportsList!=null && reportsList.size()>0){
				
				Map<Integer, Integer> reportsCount = new HashMap<Integer, Integer>(10);
				
				// Example: conditions HOT, HOT, OK give {HOT: 2, OK: 1}.
				for (ReportItem ri : reportsList) {					
					int keyAux = ri.getCondition();

					if(reportsCount.containsKey(keyAux)){
						reportsCount.put(keyAux, reportsCount.get(keyAux) + 1);
					}else{
						reportsCount.put(keyAux, 1);
					}
				}
				
				ArrayList<StatisticsItem> statisticsItems = new ArrayList<StatisticsItem>(10);
				for (Integer key : reportsCount.keySet()) {					
					statisticsItems.add(new StatisticsItem(key, reportsCount.get(key)));
				}
				
				
				Intent statisticsScreen = new Intent(this, StatisticsScreen.class);

				// Only conditions that have reports get an extra. CONDITION_REQUEST or any other
				// value outside the nine cases is counted but never passed on.
				for (StatisticsItem statisticsItem : statisticsItems) {
					switch (statisticsItem.getCondition()){
					case Constants.CONDITION_HELL:
						statisticsScreen.putExtra("EXTRA_STATS_HELL", statisticsItem.getNumReports());
						break;
					case Constants.CONDITION_HOT:
						statisticsScreen.putExtra("EXTRA_STATS_HOT", statisticsItem.getNumReports());
						break;
					case Constants.CONDITION_PERFECT:
						statisticsScreen.putExtra("EXTRA_STATS_PERFECT", statisticsItem.getNumReports());
						break;
					case Constants.CONDITION_GREAT:
						statisticsScreen.putExtra("EXTRA_STATS_GREAT", statisticsItem.getNumReports());
						break;
					case Constants.CONDITION_GOOD:
						statisticsScreen.putExtra("EXTRA_STATS_GOOD", statisticsItem.getNumReports());
						break;
					case Constants.CONDITION_OK:
						statisticsScreen.putExtra("EXTRA_STATS_OK", statisticsItem.getNumReports());
						break;
					case Constants.CONDITION_COOL:
						statisticsScreen.putExtra("EXTRA_STATS_COOL", statisticsItem.getNumReports());
						break;
					case Constants.CONDITION_COLD:
						statisticsScreen.putExtra("EXTRA_STATS_COLD", statisticsItem.getNumReports());
						break;
					case Constants.CONDITION_FREEZING:
						statisticsScreen.putExtra("EXTRA_STATS_FREEZING", statisticsItem.getNumReports());
						break;
					}
				}
				startActivity(statisticsScreen);
			}else{
				Toast.makeText(this, getString(R.string.error_no_reports_visible), Toast.LENGTH_LONG).show();
			}
			
			break;
		case R.id.ll_ms_search:
			inDev();
			break;
		}
	}
	
	/**
	 * Fetches the location name from the geocoder in the background.
	 * When loc1 is given, the Weddar request is pushed afterwards;
	 * otherwise the user's current location is used.
	 * 
	 * @param loc1
	 */
	
	private void getLocationName(final Location loc1) {
		// Geocoding is a network call, so it runs on its own thread; results go back through
		// locaware and, for a request, through a handler message.
		Thread locationThread = new Thread(){

			String locationName = "";
			String locationNameSpecific = "";
			
			@Override
			public void run() {
				try{
					// Without a known location nothing happens, even when loc1 is given, so no
					// request is sent.
					if(locaware.hasLocation()){
						String auxLocations;
						
						if(loc1==null){
							auxLocations = NetworkCall.getGeocoderInformations(MapScreen.this, locaware.getLocation());
						}else{
							auxLocations = NetworkCall.getGeocoderInformations(MapScreen.this, loc1);							
						}
						
						try{
							// Reads Placemark[0].AddressDetails.Country. job is reassigned as it
							// descends, so SubAdministrativeArea is looked up inside
							// AdministrativeArea when that exists and inside Country otherwise,
							// and Locality is looked up inside the deepest object reached.
							JSONObject jOb = new JSONObject(auxLocations);
							JSONArray jara = jOb.getJSONArray("Placemark");
							JSONObject job = jara.getJSONObject(0);
							job = job.getJSONObject("AddressDetails").getJSONObject("Country");
							// The country name is the fallback general name; an administrative
							// area name replaces it.
							locationName = job.getString("CountryName");

							if(job.has("AdministrativeArea") || job.has("SubAdministrativeArea")){
								if(job.has("AdministrativeArea")){
									job = job.getJSONObject("AdministrativeArea");
									if(job.has("AdministrativeAreaName")){
										locationName = job.getString("AdministrativeAreaName");
									}
								}
								if(job.has("SubAdministrativeArea")){
									job = job.getJSONObject("SubAdministrativeArea");
									if(job.has("SubAdministrativeAreaName")){
										locationNameSpecific = job.getString("SubAdministrativeAreaName");
									}else if (job.has("Locality")){
										locationNameSpecific = job.getString("Locality");
									}
								}

								// Example: Country{CountryName X,
								// AdministrativeArea{AdministrativeAreaName Y,
								// SubAdministrativeArea{SubAdministrativeAreaName Z,
								// Locality{LocalityName W}}}} gives name Y and specific name W,
								// because Locality is read last and overwrites Z.
								if(job.has("Locality")){
									job = job.getJSONObject("Locality");
									locationNameSpecific = job.getString("LocalityName");
								}
							}
							
							locaware.newLocationName(locationName);
							locaware.newSpecificLocationName(locationNameSpecific);
							
							// For a request, the names are stored before the message is posted, so
							// the handler reads them when it builds the service intent.
							if(loc1!=null){
								MapScreen.this.requestLocationName = locationName;
								MapScreen.this.requestLocationNameSpecific = locationNameSpecific;
								mapHandler.sendEmptyMessage(MSG_MAKE_REQUEST_AFTER_LOCATION_NAME);
							}
						}catch(Exception e){
							// A parse failure, such as a missing Placemark, leaves LocationAware's
							// names unchanged and sends no request.
							Utils.debugFuncError("Error while parsing locations geocoding info: "+e.getMessage());
						}
					}
				}catch(Exception e){

				}
			}
		};
		locationThread.start();
	}
	
	/**
	 * Downloads the reports inside the visible map rectangle and redraws the clouds.
	 * doInBackground returns ERROR_NO_INTERNET_CONNECTION for "no connection" and ALL_OK for "got a
	 * response". onPostExecute runs on the main thread, so reportsList is replaced and the overlays
	 * are rebuilt there.
	 */
	private class fetchReportsList extends AsyncTask<Integer, Integer, Integer>{
		@Override
		protected Integer doInBackground(Integer... params) {
			// Visible corners as in onClick: the top-right pixel for LOC1 and the bottom-left
			// pixel for LOC2, in degrees.
			GeoPoint point1 = mapView.getProjection().fromPixels(mapView.getWidth(),0);
			GeoPoint point2 = mapView.getProjection().fromPixels(0,mapView.getHeight());

			final Double p1lat = point1.getLatitudeE6()/1e6;
			final Double p1lon = point1.getLongitudeE6()/1e6;
			final Double p2lat = point2.getLatitudeE6()/1e6;
			final Double p2lon = point2.getLongitudeE6()/1e6;
			
			webResult = NetworkCall.getWeddarReports(MapScreen.this, p1lat, p1lon, p2lat, p2lon);

			Utils.debugFunc("Report List JSON is : "+webResult);
			
			// A body shorter than two characters counts as no connection. "" or a single character
			// gives ERROR_NO_INTERNET_CONNECTION, but "[]" has length 2, so it is parsed and gives an
			// empty map.
			if(webResult.length()<2){
				return Constants.ERROR_NO_INTERNET_CONNECTION;
			}else{
				return Constants.ALL_OK;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try{
				// Hides the parent's progress spinner; any failure, such as having no parent, is
				// ignored.
				getParent().setProgressBarIndeterminateVisibility(false);				
			}catch(Exception ex){
				
			}

			// result is an Integer that is unboxed for the comparison with the int constant.
			if(result == Constants.ERROR_NO_INTERNET_CONNECTION){
				Toast.makeText(MapScreen.this , R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
			}else {
				try{
					JSONArray ja = new JSONArray(webResult);

					// The list is replaced before parsing; a JSONException on a later entry leaves
					// it holding only the entries before that one, and filtering and drawing are
					// skipped.
					reportsList = new ArrayList<ReportItem>();
					
					for(int i=0;i<ja.length();i++){
						JSONObject job = ja.getJSONObject(i);
						// Any entry with an is_request key, whatever its value, is read as a
						// request; location names are optional and default to empty.
						if(job.has("is_request")){
							/**
							 * this is a request
							 */

							String location_name = "";
							if(job.has("location_name")){
								location_name = job.getString("location_name");
							}

							String location_name_specific = "";
							if(job.has("location_name_specific")){
								location_name_specific = job.getString("location_name_specific");
							}
							// Requests need timestamp, longitude, latitude, key_id and requestor,
							// and a missing one throws JSONException. Timestamps are read as
							// doubles and truncated, e.g. 12.9 becomes 12.
							reportsList.add(new ReportItem(
									location_name,
									(long)job.getDouble("timestamp"),
									location_name_specific,
									job.getDouble("longitude"),
									job.getDouble("latitude"), 
									job.getInt("key_id"),
									job.getString("requestor")));

						}else{
							String location_name = "";
							if(job.has("location_name")){
								location_name = job.getString("location_name");
							}

							String location_name_specific = "";
							if(job.has("location_name_specific")){
								location_name_specific = job.getString("location_name_specific");
							}

							// A missing modifier defaults to 0, which the renderer treats as none.
							int windy_mod = 0;
							if(job.has("windy_modifier")){
								windy_mod = job.getInt("windy_modifier");
							}
							
							int snowy_mod = 0;
							if(job.has("snowy_modifier")){
								snowy_mod = job.getInt("snowy_modifier");
							}
							
							int rainy_mod = 0;
							if(job.has("rainy_modifier")){
								rainy_mod = job.getInt("rainy_modifier");
							}
							
							int cloudy_mod = 0;
							if(job.has("cloudy_modifier")){
								cloudy_mod = job.getInt("cloudy_modifier");
							}
							
							
							// Reports need reporter, timestamp, longitude, latitude, condition and
							// key_id.
							reportsList.add(new ReportItem(
									location_name,
									job.getString("reporter"),
									(long)job.getDouble("timestamp"),
									location_name_specific, 
									job.getDouble("longitude"),
									job.getDouble("latitude"), 
									windy_mod,
									snowy_mod,
									cloudy_mod,
									rainy_mod,
									job.getInt("condition"),
									job.getInt("key_id")));
						}
					}
					// Filtering projects the points with the current map view and then redraws.
					filterOverlapingClouds(reportsList);
				}catch(JSONException e){
					Utils.debugFunc("[MapScreen] JSON parsing error");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Opens the search UI with the initial text preselected, as a local rather than global search,
	 * and with no extra data.
	 */
	public boolean onSearchRequested(){
		this.startSearch("Weddar Search", true, null, false);
		return false;
	}
	
	/**
	 * Short toast shown by the search button.
	 */
	public void inDev() {
	      Context context = getApplicationContext();
	      CharSequence text = "Still in development!";
	      int duration = Toast.LENGTH_SHORT;

	      Toast toast = Toast.makeText(context, text, duration);
	      toast.show();
	   }

}
