/*
 * Hosts the app's four main screens as tabs and keeps device location flowing to LocationAware
 * while the screen is in the foreground. onCreate sends users who are not logged in away, asks
 * WeddarService to sync preferences, builds the tab host through setupTabHost, setupTab and
 * createTabView, then registers for location updates and may prompt the user to turn on location
 * sources. onResume and onPause re-register and remove the location listener, and each fix arrives
 * at onLocationChanged, which hands it to the shared LocationAware instance. The options menu
 * opens the preferences and profile-editing screens.
 */
package com.jallenia.weddar.Screens;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.workflow.LocationAware;
import com.jallenia.weddar.workflow.WeddarService;

public class MainTabbedScreen extends TabActivity 
							  implements LocationListener,
							  			 TabHost.OnTabChangeListener {
    
	/**
	 * Assigned by setupTabHost; setupTab, onNewIntent and onTabChanged all use it, so setupTabHost
	 * must run before any of them.
	 */
	TabHost mTabHost;												// UI
	/**
	 * Set in onCreate just before the setupTab calls, which read the tab icons from it.
	 */
	Resources res;
	
	// UI ---
	private static final int MENU_PREFERENCES = Menu.FIRST;
	private static final int MENU_EDIT_PROFILE = Menu.FIRST + 1;
	
	/**
	 * Pick which screen setupTab puts in a tab; any other value falls to its default branch.
	 */
	private static final int TYPE_ACTIVITY_CHECK = 1;
	private static final int TYPE_ACTIVITY_REPORT = 2;
	private static final int TYPE_ACTIVITY_PROFILE = 3;
	private static final int TYPE_ACTIVITY_LEADERBOARD = 4;
	
	
	TabHost.TabSpec checkActivity, reportActivity, profileActivity, 
					leaderboardActivity, defaultActivity;
												
	// Location
	private LocationManager locationManager;
	/**
	 * Location callbacks without a Looper argument arrive on the main thread, so none can run
	 * before onCreate returns, and by then this is assigned.
	 */
	LocationAware locaware;
    
    /**
     * Assign the tab variable to the TabHost of this activity
     */
    private void setupTabHost() {
    	// Obtain the TabHost
    	mTabHost = (TabHost) this.findViewById(android.R.id.tabhost);
    	// Call setup() before adding tabs to initialize the TabHost
    	mTabHost.setup();
    	// Set the onTabChanged method to handle tab changes
    	mTabHost.setOnTabChangedListener(this);
    }
    
    // UI ----
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Two menu entries: preferences and profile editing
    	
    	menu.add(0, MENU_PREFERENCES, 0, R.string.preferences).setIcon(R.drawable.tabbar_settings);
    	menu.add(0, MENU_EDIT_PROFILE, 0, R.string.menu_profile_option).setIcon(R.drawable.tabbar_edit);
		
        // Returning true makes the menu visible.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
    	boolean handled = true; 
        // Unknown ids return false so the framework can still handle them.
        switch (item.getItemId()) {
 		case MENU_PREFERENCES:
 			Intent preferences = new Intent(this, Preferences.class);
 			startActivity(preferences);
 			break;
 		case MENU_EDIT_PROFILE:
 			Intent profile = new Intent(this, EditProfileActivity.class);
 			startActivity(profile);
 			break;
         default:
        	 handled = false;
        	 break;
        }
        return handled;
    }
    // --\ UI
    
    @Override
    protected void onNewIntent(Intent intent) {
    	Utils.debugFunc("MainTabbedScreen on new Intent called.");
    	// Tab 0 is the first tab added in onCreate, the check tab that hosts MapScreen.
    	if (intent.hasExtra("EXTRA_RETURN_TO_MAPTAB"))
    		mTabHost.setCurrentTab(0);
    }
    
    @Override
    /**
     * Resume location updates from every enabled provider
     */
    protected void onResume() {
    	// Zero minimum time and distance means every fix the provider produces is delivered; this
    	// pairs with removeUpdates in onPause so no fixes arrive while paused.
    	super.onResume();
    	
    	if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	locationManager.removeUpdates(this);
    }
    
    /**
     * Construct the tabHost, assign View IDs and assign all the content to the tabs
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A finish() inside onCreate leads straight to onDestroy without onResume, so the early
        // return never reaches onResume's use of locationManager.
        if (!Preferences.getIsLoggedIn(this)) {
        	finish();
        	return;
        }
        
        // Ask the service to sync the remote preferences
        syncRemotePreferences();
        
        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.tabbed_screen);	
        
        setTitle(Utils.getApplicationTitle(MainTabbedScreen.this));
        
        // Load the TabHost
        setupTabHost();
        // Should define the divider drawable, so it can occupy enough space to draw it correctly
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        // Create the tabs and assign them their proper views and contents
        res = getResources();
        // Order sets the tab indices: check 0, report 1, profile 2, leaderboard 3. The TextView is
        // only shown by setupTab's default branch, which none of these four types reach.
        setupTab(new TextView(this), getString(R.string.mts_check), TYPE_ACTIVITY_CHECK);
        setupTab(new TextView(this), getString(R.string.mts_report), TYPE_ACTIVITY_REPORT);
        setupTab(new TextView(this), getString(R.string.mts_profile), TYPE_ACTIVITY_PROFILE);
        setupTab(new TextView(this), getString(R.string.mts_leaderboard), TYPE_ACTIVITY_LEADERBOARD);
        
        // Location Services
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        
    	// GPS on: register GPS. GPS off but network on: offer the GPS prompt. Both off: offer the
    	// location prompt. Either prompt appears only while the shared preference still asks for
    	// it.
    	if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			if (Preferences.getMustShowGPSalert(this)) {
				final Dialog GPSdisabledpopup = new Dialog(this);
				GPSdisabledpopup.setTitle(R.string.mts_gps_provider_disabled_title);
				GPSdisabledpopup.setContentView(R.layout.gps_disabled_popup);
				GPSdisabledpopup.setCancelable(true);
				
				Button gotoGPSsettings = (Button) GPSdisabledpopup.findViewById(R.id.btn_gpsdisabled_goto_settings);
				Button dimissGPSpopup = (Button) GPSdisabledpopup.findViewById(R.id.btn_gpsdisabled_dismiss);
				final CheckBox checkGPSreminder = (CheckBox) GPSdisabledpopup.findViewById(R.id.cb_gpsdisabled_reminder);
				
				gotoGPSsettings.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// Both prompts write the same preference, so ticking the box in either one
						// silences both for later launches.
						if (checkGPSreminder.isChecked())
							Preferences.setMustShowGPSalert(MainTabbedScreen.this, false);
						
						Utils.debugFunc("Will open GPS settings screen");
						
						// Opens the system location-source settings, then dismisses the popup so
						// it is gone when the user comes back.
						Intent gpssettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(gpssettings);

						GPSdisabledpopup.dismiss();
					}
				});
				
				dimissGPSpopup.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						if (checkGPSreminder.isChecked())
							Preferences.setMustShowGPSalert(MainTabbedScreen.this, false);
						
						GPSdisabledpopup.dismiss();
					}
				});
								
				GPSdisabledpopup.show();
			}
		}
		else if (Preferences.getMustShowGPSalert(this)){ // all location providers disabled
			final Dialog locationDisabledPopup = new Dialog(this);
			locationDisabledPopup.setTitle(R.string.mts_location_provider_disabled_title);
			locationDisabledPopup.setContentView(R.layout.locations_disabled_popup);
			locationDisabledPopup.setCancelable(true);
			
			Button gotoLocationSettings = (Button) locationDisabledPopup.findViewById(R.id.btn_locationdisabled_goto_settings);
			Button dimissLocationpopup = (Button) locationDisabledPopup.findViewById(R.id.btn_locationdisabled_dismiss);
			final CheckBox checkLocationReminder = (CheckBox) locationDisabledPopup.findViewById(R.id.cb_locationdisabled_reminder);
				
			gotoLocationSettings.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					if (checkLocationReminder.isChecked())
						Preferences.setMustShowGPSalert(MainTabbedScreen.this, false);
					
					Utils.debugFunc("Will open Location Providers settings screen");
					
					Intent gpssettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(gpssettings);

					locationDisabledPopup.dismiss();
				}
			});
				
			dimissLocationpopup.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					if (checkLocationReminder.isChecked())
						Preferences.setMustShowGPSalert(MainTabbedScreen.this, false);
					
					locationDisabledPopup.dismiss();
				}
			});
				
			locationDisabledPopup.show();
		}
    		
    	// Runs whichever branch was taken above, so when both providers are on, both report fixes.
    	if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

    	locaware = LocationAware.getInstance();
    }
    
    /**
     * Starts WeddarService with a boolean extra asking it to sync remote preferences; this happens
     * before the layout is built.
     */
    private void syncRemotePreferences() {
    	Intent syncRemotePrefs = new Intent(this, WeddarService.class);
    	syncRemotePrefs.putExtra("EXTRA_WS_SYNC_REMOTE_PREFS", true);
    	startService(syncRemotePrefs);
    	
    }
    
    /**
     * Given tab content and a tab specification we will add views to the tab
     * @param content view shown as the content of a tab without an activity
     * @param tabspec
     * @param typeTab
     */
    private void setupTab(final View content, final String tabspec, final int typeTab) {
    	View tabview;
    	
    	// Each known type gets its own icon and an Intent to its screen; content is used only in
    	// the default branch.
    	switch (typeTab) {
    	case TYPE_ACTIVITY_CHECK:
	    	tabview = createTabView(mTabHost.getContext(), tabspec, res.getDrawable(R.drawable.tabbar_check));
	    	checkActivity = mTabHost.newTabSpec(tabspec).setIndicator(tabview).setContent(new Intent(this, MapScreen.class));
	    	mTabHost.addTab(checkActivity);
	    	break;
    	case TYPE_ACTIVITY_REPORT:
    		tabview = createTabView(mTabHost.getContext(), tabspec, res.getDrawable(R.drawable.tabbar_report));
	    	reportActivity = mTabHost.newTabSpec(tabspec).setIndicator(tabview).setContent(new Intent(this, ReportScreen.class));
	    	mTabHost.addTab(reportActivity);
	    	break;
    	case TYPE_ACTIVITY_PROFILE:
    		tabview = createTabView(mTabHost.getContext(), tabspec, res.getDrawable(R.drawable.tabbar_profile));
	    	profileActivity = mTabHost.newTabSpec(tabspec).setIndicator(tabview).setContent(new Intent(this, ProfileExtendedDetailsScreen.class));
	    	mTabHost.addTab(profileActivity);
	    	break;
    	case TYPE_ACTIVITY_LEADERBOARD:
    		tabview = createTabView(mTabHost.getContext(), tabspec, res.getDrawable(R.drawable.tabbar_leaderboard));
	    	leaderboardActivity = mTabHost.newTabSpec(tabspec).setIndicator(tabview).setContent(new Intent(this, LeaderboardScreen.class));
	    	mTabHost.addTab(leaderboardActivity);
	    	break;
    	default:
    		tabview = createTabView(mTabHost.getContext(), tabspec, res.getDrawable(R.drawable.tabbar_settings));
    		// A factory that always returns the same view, the one passed in as content.
    		defaultActivity = mTabHost.newTabSpec(tabspec).setIndicator(tabview).setContent(new TabHost.TabContentFactory(){

				@Override
				public View createTabContent(String tag) {
					return content;
				}
    			
    		});
    		mTabHost.addTab(defaultActivity);
    		break;
    	}
    }
    
    /**
     * Create the tab view 
     * @param context
     * @param text
     * @param img
     * @return
     */
    private static View createTabView(final Context context, final String text, final Drawable img) {
      // Inflated without a parent; the tab host adopts the view when it is set as the indicator.
      View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	  TextView tv = (TextView) view.findViewById(R.id.tabsText);
	  ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
	  iv.setImageDrawable(img);
	  tv.setText(text);
	  return view;
    }
    
	/**
	 * Every fix from either provider is forwarded unfiltered to LocationAware.
	 */
	public void onLocationChanged(Location location) {
		locaware.newLocation(location);
	}

	/**
	 * Left empty, so turning a provider on while the screen runs is not picked up until the next
	 * onResume.
	 */
	public void onProviderDisabled(String provider) {
		
	}

	public void onProviderEnabled(String provider) {
		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	public void onTabChanged(String tabId) {
		// Makes the newly selected tab's content view visible whenever the user switches tabs.
		mTabHost.getCurrentView().setVisibility(View.VISIBLE);
	}
	
}
