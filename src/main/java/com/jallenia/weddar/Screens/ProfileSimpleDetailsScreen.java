/*
 * Shows a short profile card for one user and offers actions on it: opening the detailed profile,
 * adding the user as a reporter, saving a location passed in by the caller, or filling a request.
 * onCreate reads the intent extras into fields, and these decide what the shared add-to-locations
 * button does; it then starts fetchUserInfo. The task downloads the user's JSON off the UI thread,
 * and onPostExecute shows the avatar, name and rank and, depending on the privacy setting, reveals
 * the add-as-reporter button. onClick sends location and friend additions to WeddarService and
 * request answers to ReportScreen.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.DrawableManager;
import com.jallenia.weddar.Utils.NetworkCall;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.workflow.WeddarService;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSimpleDetailsScreen extends Activity implements View.OnClickListener {

	String webResult = "";
	String userToken;
	DrawableManager dm = new DrawableManager ();
	/**
	 * True when the caller passed a location; the shared button then saves that location instead
	 * of answering a request.
	 */
	private boolean hasLocation = false;
	/**
	 * The location to save or, for a request, the requested point (LOC1) that the distance check
	 * measures against.
	 */
	private Double locationLat, locationLon;
	private String locationName = "";
	/**
	 * Set when the screen was opened for a request; userToken then holds the requestor's token
	 * instead of EXTRA_USER_ID.
	 */
	private boolean is_request = false;
	/**
	 * The viewer's position carried in the request extras (LOC2); it is compared with locationLat
	 * and locationLon before a request may be answered.
	 */
	private Double myLat, myLon;
	/**
	 * Request key handed on to ReportScreen; it stays 0 when the extra is missing.
	 */
	private int key_id = 0;
	
	protected void onResume() {
		try {
			this.getParent().setTitle(getString(R.string.titlebar_weddar) +" - "+getString(R.string.titlebar_profile));
		} catch (Exception e) {
		}
		super.onResume();
	}
	
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setTitle(getString(R.string.titlebar_weddar) +" - "+getString(R.string.titlebar_profile));
	    
	    if (!Preferences.getIsLoggedIn(this)) {
	    	this.finish();
	    }
	    
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    this.setProgressBarIndeterminateVisibility(true);
	    
	    setContentView(R.layout.profile_simple_details);
	    
	    Intent thisIntent = getIntent();
	    if (thisIntent.hasExtra("EXTRA_USER_ID")) {
	    	userToken = thisIntent.getStringExtra("EXTRA_USER_ID");
	    } else {
	    	userToken = Preferences.getUserToken(this);
	    }
	    
	    // Only the presence of EXTRA_HAS_LOCATION is tested; each coordinate defaults to 0 when
	    // its own extra is absent.
	    if (thisIntent.hasExtra("EXTRA_HAS_LOCATION")) {
	    	hasLocation = true;
	    	locationLat = thisIntent.getDoubleExtra("EXTRA_HAS_LOCATION_LATITUDE", 0);
	    	locationLon = thisIntent.getDoubleExtra("EXTRA_HAS_LOCATION_LONGITUDE", 0);
	    	locationName = thisIntent.getStringExtra("EXTRA_HAS_LOCATION_NAME");
	    } else {
	    	// Without a location the shared button is hidden, but a request further down can make
	    	// it visible again with different text.
	    	Button addToLocationsButton = (Button) findViewById(R.id.btn_psd_add_to_locations);
	    	addToLocationsButton.setVisibility(View.GONE);
	    	hasLocation = false;
	    }
	    
	    if (thisIntent.hasExtra("EXTRA_IS_REQUEST")) {
	    	is_request = true;
	    	// This replaces any EXTRA_USER_ID token, so a request always shows the requestor's
	    	// profile.
	    	userToken = thisIntent.getStringExtra("EXTRA_IS_REQUEST_REQUESTOR");
	    	Utils.debugFunc("This is a request. User Token is: " + userToken);
	    	locationLat = thisIntent.getDoubleExtra("EXTRA_REQUEST_LOC1_LAT", 0);
	    	locationLon = thisIntent.getDoubleExtra("EXTRA_REQUEST_LOC1_LON", 0);
	    	myLat = thisIntent.getDoubleExtra("EXTRA_REQUEST_LOC2_LAT", 0);
	    	myLon = thisIntent.getDoubleExtra("EXTRA_REQUEST_LOC2_LON", 0);
	    	key_id = thisIntent.getIntExtra("EXTRA_IS_REQUEST_KEYID", 0);
	    	
	    	
	    	// The button stays hidden when the requestor is the viewer, so nobody can answer their
	    	// own request.
	    	if (!userToken.equals(Preferences.getUserToken(this))) {
	    		Button fillRequest = (Button) findViewById(R.id.btn_psd_add_to_locations);
	    		fillRequest.setVisibility(View.VISIBLE);
	    		fillRequest.setText(R.string.fill_request_cloud);
	    		fillRequest.setOnClickListener(this);
	    	}
	    }
	    
	    RelativeLayout centerTopLayout = (RelativeLayout) findViewById(R.id.rl_psd_center_top);
	    centerTopLayout.setOnClickListener(this);
	    
	    // For a request, the listener set above is kept. Otherwise the button works only when
	    // there is a location to save, and it is disabled when there is none.
	    if (!is_request) {
	    	Button addToLocationsButton = (Button) findViewById(R.id.btn_psd_add_to_locations);
		    if (hasLocation) {
		    	addToLocationsButton.setOnClickListener(this);
		    } else {
		    	addToLocationsButton.setEnabled(false);
		    }
	    }
	    
        new fetchUserInfo().execute(1);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_psd_center_top:
				Intent extendedDetails = new Intent(this, ProfileExtendedDetailsScreen.class);
				// The extended screen compares this token with the logged-in one to decide whether
				// its reporters row can be used.
				extendedDetails.putExtra("EXTRA_USER_ID", userToken);
				startActivity(extendedDetails);
				break;
			
			case R.id.btn_psd_add_as_reporter:
					// This button becomes visible only after fetchUserInfo succeeds. Adding
					// oneself is refused with a toast before any dialog is shown.
					if (userToken.equals(Preferences.getUserToken(this))) {
						Toast.makeText(this, getString(R.string.error_cant_add_self), Toast.LENGTH_LONG).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(R.string.add_as_reporter_question))
						       .setCancelable(true)
						       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                Intent addFriendInService = new Intent(ProfileSimpleDetailsScreen.this, WeddarService.class);
						                addFriendInService.putExtra("EXTRA_WS_ADD_FRIEND", true);
						                addFriendInService.putExtra("EXTRA_WS_ADD_FRIEND_VALUE", userToken);
						                // WeddarService performs the addition, so this screen gets
						                // no result back from the tap.
						                startService(addFriendInService);
						           }
						       })
						       .setNegativeButton("No", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
					}
					break;
					
			case R.id.btn_psd_add_to_locations:
				// hasLocation is tested first, so when both a location and a request were passed
				// in, a tap saves the location.
				if (hasLocation) {
					Intent addLocationInService = new Intent(this, WeddarService.class);
					addLocationInService.putExtra("EXTRA_WS_ADD_LOCATION", true);
					addLocationInService.putExtra("EXTRA_WS_ADD_LOCATION_LAT", locationLat.toString());
					addLocationInService.putExtra("EXTRA_WS_ADD_LOCATION_LON", locationLon.toString());
					addLocationInService.putExtra("EXTRA_WS_ADD_LOCATION_NAME", locationName);
		    		startService(addLocationInService);
		    		
				} else if (is_request) {
					// calculate distance.
					Float distance = new Float(6000);
					// distance starts at 6000, which is above the 5000 limit, so if this block
					// throws, the request counts as too far and is not opened.
					try {
						// vars for calculating distances.
						Location deviceLocation = new Location("gps");
						deviceLocation.setLatitude(myLat);
						deviceLocation.setLongitude(myLon);
						Location requestLocation = new Location("gps");
						requestLocation.setLatitude(locationLat);
						requestLocation.setLongitude(locationLon);
						distance = deviceLocation.distanceTo(requestLocation);       
					} catch(Exception e) {
						e.printStackTrace();
						Utils.debugFunc("Failed to calculate distance.");
					}
					
					// distanceTo returns metres, so the viewer must be within 5000 m of the
					// requested point; for example, 4200 m opens ReportScreen and 5200 m shows the
					// toast.
					if (distance > 5000f) {
						Toast.makeText(this, R.string.too_far_to_fill_request, Toast.LENGTH_LONG).show();
					} else {
						// distance is valid.
						Intent answerRequest = new Intent(this, ReportScreen.class);
						answerRequest.putExtra("EXTRA_IS_REQUEST", true);
						answerRequest.putExtra("EXTRA_IS_REQUEST_REQUESTOR", userToken);
						answerRequest.putExtra("EXTRA_IS_REQUEST_KEYID", key_id);
						answerRequest.putExtra("EXTRA_REQUEST_LOC1_LAT", locationLat);
                        answerRequest.putExtra("EXTRA_REQUEST_LOC1_LON", locationLon);
                        // NO_HISTORY drops the report screen from the back stack once the user
                        // leaves it, and EXCLUDE_FROM_RECENTS keeps it out of the recent-tasks
                        // list.
                        answerRequest.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    				startActivity(answerRequest);
					}
					
				}
				break;
		}
		
	}
	
	private class fetchUserInfo extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
        	webResult = NetworkCall.getUserInfo(ProfileSimpleDetailsScreen.this, userToken);
        	Utils.debugFunc("UserInfo: " + webResult);
        	// A body shorter than two characters cannot hold a JSON object, so it is reported as
        	// no connection.
        	if (webResult.length() < 2) {
        		return Constants.ERROR_NO_INTERNET_CONNECTION;
        	}
        	return Constants.ALL_OK;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	setProgressBarIndeterminateVisibility(false);
        	if (result == Constants.ERROR_NO_INTERNET_CONNECTION) {
        		Toast.makeText(ProfileSimpleDetailsScreen.this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
        	} else {
        		// process the fetched userinfo here.
	        	 try {
					JSONObject userJson = new JSONObject(webResult);
					 
					// userinfo section
					ImageView avatarView = (ImageView) findViewById(R.id.iv_psd_useravatar);
					dm.fetchDrawableOnThread(userJson.getString("picture_url"), avatarView);
					
					TextView usernameView = (TextView) findViewById(R.id.tv_psd_username);
					usernameView.setText(userJson.getString("name"));
					
					// The add-as-reporter button is shown unless setting_privacy equals 2. Its
					// click listener is attached only here, so the button does nothing until this
					// fetch succeeds.
					if (userJson.getInt("setting_privacy") != 2) {
						Button btnAddAsReporter = (Button) findViewById(R.id.btn_psd_add_as_reporter);
						btnAddAsReporter.setVisibility(View.VISIBLE);
						btnAddAsReporter.setOnClickListener(ProfileSimpleDetailsScreen.this);
					}
					
					TextView rankView = (TextView) findViewById(R.id.tv_psd_rank);
					// The rank uses the same checks as the extended screen: the first threshold
					// the points fall below picks the label, and points exactly on a threshold
					// move on to the next rank.
					int points = userJson.getInt("points");
					if (points < Constants.RANK_WEDDAR_REPORTER) {
						rankView.setText(R.string.ranking_rookie);
					} else if (points < Constants.RANK_WEDDAR_SPECIALIST) {
						rankView.setText(R.string.ranking_reporter);
					} else if (points < Constants.RANK_WEDDAR_MAKER) {
						rankView.setText(R.string.ranking_specialist);
					} else if (points < Constants.RANK_WEDDAR_GOD) {
						rankView.setText(R.string.ranking_maker);
					} else if (points >= Constants.RANK_WEDDAR_GOD) {
						rankView.setText(R.string.ranking_god);
					} else {
						rankView.setText(R.string.ranking_rookie);
					}
					
				} catch (JSONException e) {
					Utils.debugFunc("[ProfileSimple] JSON parsing error");
					e.printStackTrace();
				}
        	}
        }
    }
		
}
