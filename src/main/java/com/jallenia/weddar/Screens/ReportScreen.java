/*
 * Lets the user send a weather report for the current position, or for coordinates passed in a
 * request intent. Taps on the four modifier icons cycle a level from 0 to 3 for cloud, rain, wind
 * and snow. A tap on a condition label calls makeReport. makeReport packs the condition, the
 * levels, the coordinates and the location names into an intent for WeddarService. It also stores
 * a local ReportItem in the shared LocationAware and returns to the map tab. Location names come
 * from a background geocoding call, run on each resume and on each LocationAware notification,
 * which writes them back into LocationAware.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.NetworkCall;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.Utils.ReportItem;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.workflow.LocationAware;
import com.jallenia.weddar.workflow.WeddarService;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportScreen extends Activity implements Observer, View.OnClickListener {

	private LocationAware	locaware;
	/**
	 * Time of the last report sent by this activity instance; null until the first one, so the
	 * first report never shows the ten-minute toast.
	 */
	private Date 			lastReport		= null;

	private TextView		rainyAmount;
	private TextView		cloudyAmount;
	private TextView		windyAmount;
	private TextView		snowyAmount;

	/**
	 * Each level stays within 0..3, the range onClick cycles through and the update helpers can
	 * draw.
	 */
	private int 			rainAmount 		= 0;
	private int 			cloudAmount 	= 0;
	private int 			windAmount 		= 0;
	private int 			snowAmount 		= 0;
	
	/**
	 * Set together in onCreate only when the launching intent has EXTRA_IS_REQUEST, so requestLat
	 * and requestLon are non-null whenever isAnsweringRequest is true.
	 */
	private boolean			isAnsweringRequest = false;
	private int				key_id;
	private Double			requestLat, requestLon;

	/**
	 * Geocodes the current LocationAware fix on a new thread and stores a general and a specific
	 * place name back into LocationAware; it does nothing when there is no fix yet.
	 */
	private void getLocationName() {

		Thread   webCallLatLon = new Thread() {
			String locationName = "";
			String locationNameSpecific = "";
			@Override
			public void run() {
				try {
						if (locaware.hasLocation()){
							//try to geocode this
							String auxLocations = NetworkCall.getGeocoderInformations(ReportScreen.this, locaware.getLocation());
							try {
								// Placemark, AddressDetails, Country and CountryName are required;
								// a missing one throws into the inner catch, which logs it, and
								// LocationAware keeps its earlier names.
								JSONObject json = new JSONObject(auxLocations);
								JSONArray placemarks = json.getJSONArray("Placemark");
								JSONObject placemark = placemarks.getJSONObject(0);
								JSONObject addressDetails = placemark.getJSONObject("AddressDetails");
								JSONObject country = addressDetails.getJSONObject("Country");
								locationName = country.getString("CountryName");
								// area moves from country down to AdministrativeArea and then
								// SubAdministrativeArea, and each deeper level found replaces the
								// name set before it.
								if (country.has("AdministrativeArea") || country.has("SubAdministrativeArea")) {
									// walk down the address hierarchy
									JSONObject area = country;
									
									if (area.has("AdministrativeArea")) {
										area = area.getJSONObject("AdministrativeArea");
										if (area.has("AdministrativeAreaName")) {
											locationName = area.getString("AdministrativeAreaName");
										}
									}
										
									if (area.has("SubAdministrativeArea")) {
										area = area.getJSONObject("SubAdministrativeArea");
										if (area.has("SubAdministrativeAreaName")) {
											locationNameSpecific = area.getString("SubAdministrativeAreaName");
										} else if (area.has("Locality")) {
											locationNameSpecific = area.getString("Locality");
										}
									}
									
									// Checked on the deepest area reached, so a Locality object
									// there overrides any SubAdministrativeArea name; e.g.
									// Country{CountryName X,
									// AdministrativeArea{AdministrativeAreaName Y,
									// Locality{LocalityName Z}}} yields Y and Z.
									if (area.has("Locality")) {
										locationNameSpecific = area.getJSONObject("Locality").getString("LocalityName");
									}
								}									
								
								// The specific name stays "" when no lower level exists, and it is
								// still pushed.
								locaware.newLocationName(locationName);
								locaware.newSpecificLocationName(locationNameSpecific);
								
							} catch (Exception e) {
								Utils.debugFuncError("Error while parsing locations geocoding info: "+e.getMessage());	
							}
						}
				} catch (Exception e) {
				}
			}
		};
		webCallLatLon.start();		
			
		
	}

	@Override
	public void onPause() {
		// Levels return to 0 and the icons are redrawn on pause, so modifiers never carry over to
		// the next visit.
		rainAmount = 0;
		cloudAmount = 0;
		windAmount = 0;
		snowAmount = 0;
		updateCloudA();
		updateRainA();
		updateSnowyA();
		updateWindA();
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		try {
			// The title goes on the hosting parent activity; any exception, such as having no
			// parent, is ignored and the title stays unchanged.
			getParent().setTitle(getString(R.string.titlebar_weddar) + " - " + getString(R.string.titlebar_report));
		} catch (Exception e) {

		}
		// Refreshes the place names on every resume, even without a new fix.
		getLocationName();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with addObserver in onCreate so the singleton LocationAware stops notifying this
		// finished activity.
		locaware.deleteObserver(this);
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_screen);

		locaware = LocationAware.getInstance();
		locaware.addObserver(this);

		rainyAmount = (TextView) findViewById(R.id.tv_rs_rainyamount);
		rainyAmount.setOnClickListener(this);
		cloudyAmount = (TextView) findViewById(R.id.tv_rs_cloudyamount);
		cloudyAmount.setOnClickListener(this);
		windyAmount = (TextView) findViewById(R.id.tv_rs_windyamount);
		windyAmount.setOnClickListener(this);
		snowyAmount = (TextView) findViewById(R.id.tv_rs_snowyamount);
		snowyAmount.setOnClickListener(this);

		TextView onClickItem;

		onClickItem = (TextView) findViewById(R.id.tv_rs_cold);
		onClickItem.setOnClickListener(this);
		onClickItem = (TextView) findViewById(R.id.tv_rs_freezing);
		onClickItem.setOnClickListener(this);
		onClickItem = (TextView) findViewById(R.id.tv_rs_fresh);
		onClickItem.setOnClickListener(this);
		onClickItem = (TextView) findViewById(R.id.tv_rs_good);
		onClickItem.setOnClickListener(this);
		onClickItem = (TextView) findViewById(R.id.tv_rs_great);
		onClickItem.setOnClickListener(this);
		onClickItem = (TextView) findViewById(R.id.tv_rs_hell);
		onClickItem.setOnClickListener(this);
		onClickItem = (TextView) findViewById(R.id.tv_rs_hot);
		onClickItem.setOnClickListener(this);
		onClickItem = (TextView) findViewById(R.id.tv_rs_ok);
		onClickItem.setOnClickListener(this);
		onClickItem = (TextView) findViewById(R.id.tv_rs_perfect);
		onClickItem.setOnClickListener(this);
		
		
		Typeface galaxieFont = Typeface.createFromAsset(getAssets(), "fonts/galaxiecassiopeiabasicbold.ttf");
		TextView tv_title = (TextView) findViewById(R.id.tv_rs_title);
		tv_title.setTypeface(galaxieFont);
		
		//verify if we're answering a request
		Intent thisIntent = getIntent();
		if (thisIntent.hasExtra("EXTRA_IS_REQUEST")) {
			isAnsweringRequest = true;
			// Missing extras default to 0, so a request intent without coordinates reports at 0,
			// 0.
			key_id = thisIntent.getIntExtra("EXTRA_IS_REQUEST_KEYID", 0);
			requestLat = thisIntent.getDoubleExtra("EXTRA_REQUEST_LOC1_LAT",0);
			requestLon = thisIntent.getDoubleExtra("EXTRA_REQUEST_LOC1_LON",0);
		}
	}

	/**
	 * Called by LocationAware on each notification; each call starts a new geocoding thread.
	 */
	public void update(Observable observable, Object data) {
		// a new fix or a new report;
		getLocationName();
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tv_rs_cloudyamount:
			// Levels wrap: from 0, three taps reach 3 and a fourth returns to 0. The other three
			// modifiers follow the same rule.
			cloudAmount++;
			if (cloudAmount > 3)
				cloudAmount = 0;
			updateCloudA();
			break;
		case R.id.tv_rs_rainyamount:
			rainAmount++;
			if (rainAmount > 3)
				rainAmount = 0;
			updateRainA();
			break;
		case R.id.tv_rs_windyamount:
			windAmount++;
			if (windAmount > 3)
				windAmount = 0;
			updateWindA();
			break;
		case R.id.tv_rs_snowyamount:
			snowAmount++;
			if (snowAmount > 3)
				snowAmount = 0;
			updateSnowyA();
			break;
		case R.id.tv_rs_perfect:
			makeReport(Constants.CONDITION_PERFECT);
			break;
		case R.id.tv_rs_hot:
			makeReport(Constants.CONDITION_HOT);
			break;
		case R.id.tv_rs_hell:
			makeReport(Constants.CONDITION_HELL);
			break;
		case R.id.tv_rs_ok:
			makeReport(Constants.CONDITION_OK);
			break;
		case R.id.tv_rs_good:
			makeReport(Constants.CONDITION_GOOD);
			break;
		case R.id.tv_rs_great:
			makeReport(Constants.CONDITION_GREAT);
			break;
		case R.id.tv_rs_freezing:
			makeReport(Constants.CONDITION_FREEZING);
			break;
		case R.id.tv_rs_cold:
			makeReport(Constants.CONDITION_COLD);
			break;
		case R.id.tv_rs_fresh:
			// The "fresh" label sends CONDITION_COOL.
			makeReport(Constants.CONDITION_COOL);
			break;

		}

	}

	/**
	 * Sends one report with the current levels. A fix is required even when answering a request;
	 * without one only a toast appears and nothing is sent.
	 */
	private void makeReport(int condition) {
		
		//CHECK IF WE'VE ALREADY HAVE LOCATION
		if (!locaware.hasLocation()) {
			Toast.makeText(this, R.string.no_location_yet,Toast.LENGTH_LONG).show();
		}
		else {
			double latitude;
			double longitude;
			
			// A request answer reports at the requested coordinates, not at the device's fix.
			if (isAnsweringRequest) {
				latitude = requestLat;
				longitude = requestLon;
			}
			else {
				latitude = locaware.getLocation().getLatitude();
				longitude = locaware.getLocation().getLongitude();
			}
		

		
			Intent weddarService = new Intent(this, WeddarService.class);
			weddarService.putExtra("EXTRA_WS_MAKE_REPORT", true);
			
			if (isAnsweringRequest) {
				weddarService.putExtra("EXTRA_IS_REQUEST", true);
				// The request key travels as a string, like every other value in this intent.
				weddarService.putExtra("EXTRA_IS_REQUEST_KEYID", Integer.toString(key_id));
			}
			
			weddarService.putExtra("EXTRA_WS_REPORT_CONDITION",
					Integer.toString(condition));
			weddarService.putExtra("EXTRA_WS_REPORT_SNOW_MOD",
					Integer.toString(snowAmount));
			weddarService.putExtra("EXTRA_WS_REPORT_RAIN_MOD",
					Integer.toString(rainAmount));
			weddarService.putExtra("EXTRA_WS_REPORT_WIND_MOD",
					Integer.toString(windAmount));
			weddarService.putExtra("EXTRA_WS_REPORT_CLOUD_MOD",
					Integer.toString(cloudAmount));
			weddarService.putExtra("EXTRA_WS_REPORT_LATITUDE", Double
					.toString(latitude));
			weddarService.putExtra("EXTRA_WS_REPORT_LONGITUDE", Double
					.toString(longitude));
			
			// Without a geocoded name, the service gets an empty general name and a fixed
			// placeholder specific name.
			if (locaware.getHasLocationName()) {
				weddarService.putExtra("EXTRA_WS_REPORT_LOCATION_NAME", locaware.getLocationName());
				weddarService.putExtra("EXTRA_WS_REPORT_LOCATION_NAME_SPECIFIC", locaware.getSpecificLocationName());
			} else {
				weddarService.putExtra("EXTRA_WS_REPORT_LOCATION_NAME", "");
				weddarService.putExtra("EXTRA_WS_REPORT_LOCATION_NAME_SPECIFIC", "Somewhere \u266b over the \u2669rainbow");
			}
			startService(weddarService);

			Date dateAux = null;
			if (lastReport != null) {
				try {					
					// Rebuilds the last report time plus ten minutes; Date normalises overflowing
					// minutes, so 14:55 gives 15:05, and seconds are dropped.
					dateAux = new Date(lastReport.getYear(), lastReport.getMonth(), lastReport.getDate(), lastReport.getHours(), (lastReport.getMinutes()+10));
				} catch (Exception e) {
					Utils.debugFunc("Error in date comparison.");
				}
			}
			if (dateAux != null) {
				// The toast appears only when more than ten minutes have passed since this
				// screen's previous report.
				if (dateAux.before(new Date())) {
					Toast.makeText(this, R.string.previous_report_updated,Toast.LENGTH_LONG).show();
				}
			} 
			lastReport = new Date();

			// A local copy of the report goes to LocationAware with the current time in
			// seconds, as the server's. It uses the stored names even when getHasLocationName() was false.
			ReportItem repItemAux = new ReportItem(locaware.getLocationName(), Preferences.getUserToken(this), new Date().getTime() / 1000, locaware.getSpecificLocationName(), longitude, latitude, windAmount, snowAmount, cloudAmount, rainAmount, condition, -1);			
			locaware.newReportItem(repItemAux);
			
			Intent mainIntent = new Intent(this,MainTabbedScreen.class);
			// Opens the main tabs with the flag to show the map tab after each sent report.
			mainIntent.putExtra("EXTRA_RETURN_TO_MAPTAB", true);
			startActivity(mainIntent);
		}
	}

	/**
	 * Each update helper sets the top drawable for levels 0..3; any other value leaves the icon as
	 * it is.
	 */
	private void updateCloudA() {
		switch (cloudAmount) {
		case 0:
			cloudyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_cloudy_0, 0, 0);
			break;
		case 1:
			cloudyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_cloudy_1, 0, 0);
			break;
		case 2:
			cloudyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_cloudy_2, 0, 0);
			break;
		case 3:
			cloudyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_cloudy_3, 0, 0);
			break;
		}

	}

	private void updateRainA() {
		switch (rainAmount) {
		case 0:
			rainyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_rainy_0, 0, 0);
			break;
		case 1:
			rainyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_rainy_1, 0, 0);
			break;
		case 2:
			rainyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_rainy_2, 0, 0);
			break;
		case 3:
			rainyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_rainy_3, 0, 0);
			break;
		}
	}

	private void updateWindA() {
		switch (windAmount) {
		case 0:
			windyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_windy_0, 0, 0);
			break;
		case 1:
			windyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_windy_1, 0, 0);
			break;
		case 2:
			windyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_windy_2, 0, 0);
			break;
		case 3:
			windyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_windy_3, 0, 0);
			break;
		}
	}

	private void updateSnowyA() {
		switch (snowAmount) {
		case 0:
			snowyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_snowy_0, 0, 0);
			break;
		case 1:
			snowyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_snowy_1, 0, 0);
			break;
		case 2:
			snowyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_snowy_2, 0, 0);
			break;
		case 3:
			snowyAmount.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.map_snowy_3, 0, 0);
			break;
		}
	}

	

}
