/*
 * Lists saved locations with the device's current position pinned first, and returns the tapped
 * row's coordinates to the caller. Every onResume, and every delete from the long-press menu, goes
 * through scheduleFetchLocations. That method shows the spinner from a helper thread, waits two
 * seconds and launches fetchLocations. The task fetches the list text off the UI thread into the
 * shared webResult, then rebuilds liItems and the adapter in onPostExecute. Positions in liItems
 * therefore match list rows, with row 0 as the current-location entry.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.LocationItem;
import com.jallenia.weddar.Utils.NetworkCall;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.adapters.LocationsAdapter;
import com.jallenia.weddar.workflow.WeddarService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsScreen extends Activity implements OnItemClickListener, OnItemLongClickListener {
	
	/**
	 * Rows backing the list. Index 0 is always the current-location item, so list positions index
	 * straight into it. It stays null until the first successful parse.
	 */
	ArrayList<LocationItem> liItems = null;
	
	ListView locations_list = null;
	
	/**
	 * Raw response of the last fetch, written in doInBackground and read in onPostExecute.
	 */
	String webResult = "";
	
	/**
	 * Coordinates for the current-location row. They stay 0.0 unless the starting intent carries
	 * them.
	 */
	Double currentLatitude = 0.0;
	Double currentLongitude = 0.0;
	
	/**
	 * A howImmediate of 2 delays the task start by 2000 ms, and any other value starts it at once.
	 * The sleep runs on a throwaway thread, so the UI thread never waits.
	 */
	private void scheduleFetchLocations(int howImmediate){
    	// howImmediate values:
    	// 2 - do now but put small and short pause
    	new Thread(new Runnable() {
    		public void run() {
    			// turn on the indeterminate progress indicator
    	        try{
    	        	// The spinner must be changed on the UI thread, so it is posted there from the
    	        	// helper thread.
    	        	runOnUiThread(new Runnable() {
    	        		public void run() {
    	        			setProgressBarIndeterminateVisibility(true);
    	        		}
    	        	});
    	        }catch(Exception e){
    	        }
    	        try{
    	        	// start the async task (using sleep for delay if necessary)
    	        	if(howImmediate==2) Thread.sleep(2000);
    				// The integer argument is not read by doInBackground.
    				new fetchLocations().execute(1);
    	        }catch(Exception e){
    	        }
    	    }
		}).start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // This must be requested before setContentView, which is why it comes first.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    
	    setContentView(R.layout.locations_screen);
	    setTitle(getString(R.string.titlebar_weddar) 
	    		+ " - " + getString(R.string.titlebar_locations));
	    
	    locations_list = (ListView) findViewById(R.id.locations_ss_list);
		locations_list.setOnItemClickListener(this);
		locations_list.setOnItemLongClickListener(this);
		
		// get the intent extras
	    Intent thisIntent = getIntent();
	    // Only the latitude key is checked. When it is present, both coordinates are read, each
	    // defaulting to 0 if its key is absent.
	    if(thisIntent.hasExtra("EXTRA_HAS_LOCATION_LATITUDE")){
	    	currentLatitude = thisIntent.getDoubleExtra("EXTRA_HAS_LOCATION_LATITUDE", 0);
	    	currentLongitude = thisIntent.getDoubleExtra("EXTRA_HAS_LOCATION_LONGITUDE", 0);
	    }
	    
	    // set different font to the title
	    Typeface font1 = Typeface.createFromAsset(this.getAssets(), "fonts/galaxiecassiopeiabasicbold.ttf"); 
	    TextView tv_title = (TextView) findViewById(R.id.tv_ls_title);
	    tv_title.setTypeface(font1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// schedule the updating of the data
       	scheduleFetchLocations(2);
	}
    
    @Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
    	// check if the current location (first item) LongClicked
        if(position>0){
        	AlertDialog.Builder optionsList = new AlertDialog.Builder(this);
        	// the only option for now is delete
            optionsList.setTitle(R.string.operations);
            final CharSequence[] items = {
            		getString(R.string.delete)
            	  };
            optionsList.setItems(items, new DialogInterface.OnClickListener() {            
            	@Override
                public void onClick(DialogInterface dialog, int which) {
            		// which is the index into items, so 0 is the delete entry.
            		if(which==0){
                        // delete was clicked
            			Intent removeLocationInService = new Intent(LocationsScreen.this, WeddarService.class);
            			removeLocationInService.putExtra("EXTRA_WS_REMOVE_LOCATION", true);
            			removeLocationInService.putExtra("EXTRA_WS_REMOVE_LOCATION_KEYID", liItems.get(position).getKeyid());
        	            // The deletion is handed to WeddarService by the row's key id. The list
        	            // itself is only rebuilt by the delayed refetch that follows.
        	            startService(removeLocationInService);
        	            // turn on the indeterminate progress indicator
        	            try{
        	            	setProgressBarIndeterminateVisibility(true);
        	            }catch(Exception e){
        	            }
        	        	// schedule the updating of the data
        	        	scheduleFetchLocations(2);
            		}
                }
            });
            AlertDialog alertDialog = optionsList.create();
            alertDialog.show();
            return true;
        }
        else
        	return false;
	}
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// send back the result by setting it and finish the activity
    	Intent location = new Intent();
    	// Coordinates go back under the same extra keys onCreate reads, so tapping row 0 returns
    	// the incoming current position unchanged.
    	location.putExtra("EXTRA_HAS_LOCATION_LATITUDE", liItems.get(position).getLatitude());
    	location.putExtra("EXTRA_HAS_LOCATION_LONGITUDE", liItems.get(position).getLongitude());
    	// The result is delivered to the caller when finish() closes this screen.
    	setResult(Constants.AR_GO_TO_LOCATION, location);
    	finish();
	}
	
	/**
	 * The network call runs in doInBackground. Parsing and view updates run in onPostExecute.
	 */
	private class fetchLocations extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			// A response shorter than two characters counts as no connection. Anything longer is
			// reported as ALL_OK and parsed in onPostExecute.
			webResult = NetworkCall.getLocations(LocationsScreen.this);
			// check what we have to return based on the result content
			if(webResult.length()<2)
				return Constants.ERROR_NO_INTERNET_CONNECTION;
			else
				return Constants.ALL_OK;
		}

		protected void onPostExecute(Integer result) {
			ArrayList<LocationItem> fetchedItems = new ArrayList<LocationItem>(20);
			// The current-location row is rebuilt first on every fetch from the current fields,
			// with key id -1.
			fetchedItems.add(new LocationItem(getString(R.string.current_location), currentLatitude, currentLongitude, -1));
			
			// turn off the indeterminate progress indicator
			try{
            	setProgressBarIndeterminateVisibility(false);
			}catch(Exception e){
			}
    		
	        // With no connection, liItems and the adapter are left as they were, so the previous
	        // list stays on screen.
	        if(result == Constants.ERROR_NO_INTERNET_CONNECTION)
			    Toast.makeText(LocationsScreen.this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
	    	else {
				try {
					// This expects an array of objects with name, key_id, latitude and longitude.
					// For example, one object named Home with key_id 7 yields the rows [current
					// location, Home].
					JSONArray ja = new JSONArray(webResult);
					
					for(int i=0; i<ja.length(); i++){
						JSONObject locationJson = ja.getJSONObject(i);
						String locationName = locationJson.getString("name");
						int keyid = locationJson.getInt("key_id");
						Double latitude = locationJson.getDouble("latitude");
						Double longitude = locationJson.getDouble("longitude");
						fetchedItems.add(new LocationItem(locationName, latitude, longitude, keyid));
					}
					// The list and adapter are replaced only after every entry parses. A
					// JSONException on any entry leaves the old list in place.
					liItems = fetchedItems;
					locations_list.setAdapter(new LocationsAdapter(LocationsScreen.this, liItems));
				} catch(JSONException e){
					Utils.debugFunc("JSON parsing error");
					e.printStackTrace();
				}
			}
		}
	}
}
