/*
 * Shows the request entries returned by NetworkCall.getWeddarReports for the two coordinate pairs
 * given in the launching intent. Every onResume starts a background task that waits two seconds
 * before it fetches. Its onPostExecute then builds RequestItem objects from the JSON objects that
 * carry an is_request key, swaps in a new adapter and shows or hides the sad-cloud views that
 * stand for an empty list. Tapping an entry opens ProfileSimpleDetailsScreen, but only once
 * LocationAware has a location.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.NetworkCall;
import com.jallenia.weddar.Utils.RequestItem;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.adapters.RequestsAdapter;
import com.jallenia.weddar.workflow.LocationAware;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists weather requests fetched from the server. Each onResume refetches; riItems is replaced together
 * with the adapter, so list positions always refer to the list shown.
 */
public class RequestsScreen extends Activity implements OnItemClickListener{

	/**
	 * Stays null until the first successful parse, and the adapter is only set at that point too,
	 * so taps can't reach it while it is null.
	 */
	ArrayList<RequestItem> riItems = null;
	ListView requests_list = null;
	String webResult = "";

	/**
	 * Boxed coordinates that stay null when the intent lacks EXTRA_REQUEST_LOC1_LAT; they are then
	 * passed to the fetch as they are.
	 */
	Double p1lat;
	Double p1lon;
	Double p2lat;
	Double p2lon;
	
	LocationAware locaware;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts window features only before content is added, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        setProgressBarIndeterminateVisibility(true);    	
        
        setContentView(R.layout.requests);

        Intent thisIntent = getIntent();
        // Only the LOC1 latitude key is checked; any of the other three keys that is absent reads
        // as 0.
        if(thisIntent.hasExtra(Constants.EXTRA_REQUEST_LOC1_LAT)){

        	p1lat = thisIntent.getDoubleExtra(Constants.EXTRA_REQUEST_LOC1_LAT, 0);
        	p1lon = thisIntent.getDoubleExtra(Constants.EXTRA_REQUEST_LOC1_LON, 0);
        	p2lat = thisIntent.getDoubleExtra(Constants.EXTRA_REQUEST_LOC2_LAT, 0);
        	p2lon = thisIntent.getDoubleExtra(Constants.EXTRA_REQUEST_LOC2_LON, 0);
        }     
        
        // The shared instance is kept so that onItemClick can read the current device location
        // when a tap happens.
        locaware = LocationAware.getInstance();

        requests_list = (ListView) findViewById(R.id.requests_rs_list);
        requests_list.setDividerHeight(0);
        requests_list.setOnItemClickListener(this);        

    	Typeface font1 = Typeface.createFromAsset(getAssets(), Constants.FONT_WEDDAR);
    	TextView tv_title = (TextView) findViewById(R.id.tv_rs_title);
    	tv_title.setTypeface(font1);        
            
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Utils.debugFunc("RequestsScreen onResume");
        try{
        	// The spinner is shown again on every resume because onPostExecute hides it after each
        	// fetch.
        	setProgressBarIndeterminateVisibility(true);
        }catch(Exception e){};		
		// The argument 2 makes doInBackground sleep 2000 ms before fetching; any other value
		// fetches at once.
		new fetchRequestsInBackground().execute(2);
	}
    /**
     * Shows the empty-state image and both texts and applies the custom font to the texts. The
     * Typeface is loaded from assets again on every call.
     */
    private void showSadCloud(){
    	
    	Utils.debugFunc("Will show sad cloud");    	
    	
		Typeface font1 = Typeface.createFromAsset(getAssets(), Constants.FONT_WEDDAR);

        ImageView iv_cloud = (ImageView) findViewById(R.id.iv_rs_cloud_sad);
        iv_cloud.setVisibility(View.VISIBLE);

        TextView tv_top = (TextView) findViewById(R.id.tv_rs_sadcloud_top_text);
    	tv_top.setVisibility(View.VISIBLE);
    	tv_top.setTypeface(font1);
        
        TextView tv_bottom = (TextView) findViewById(R.id.tv_rs_sadcloud_bottom_text);
    	tv_bottom.setVisibility(View.VISIBLE);
    	tv_bottom.setTypeface(font1);        
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// LOC1 carries the tapped request's coordinates and LOC2 the device's current ones, the
		// same keys this screen reads in onCreate.
		if(locaware.hasLocation()){
			Intent simpleDetailsRequest = new Intent(this, ProfileSimpleDetailsScreen.class);
			simpleDetailsRequest.putExtra(Constants.EXTRA_IS_REQUEST, true);
			simpleDetailsRequest.putExtra(Constants.EXTRA_IS_REQUEST_REQUESTOR, riItems.get(position).getRequestor());
			simpleDetailsRequest.putExtra(Constants.EXTRA_REQUEST_LOC1_LAT, riItems.get(position).getLatitude());
			simpleDetailsRequest.putExtra(Constants.EXTRA_REQUEST_LOC1_LON, riItems.get(position).getLongitude());
			simpleDetailsRequest.putExtra(Constants.EXTRA_REQUEST_LOC2_LAT, locaware.getLocation().getLatitude());
			simpleDetailsRequest.putExtra(Constants.EXTRA_REQUEST_LOC2_LON, locaware.getLocation().getLongitude());
			// The key id goes along so the details screen can refer to this request on the server.
			simpleDetailsRequest.putExtra(Constants.EXTRA_IS_REQUEST_KEYID, riItems.get(position).getKey_id());
			startActivity(simpleDetailsRequest);
		}else{
			
			Toast.makeText(this, R.string.no_location_yet, Toast.LENGTH_LONG).show();
		}

	}    	

    //
    //  in background: retrieve online contents
    //
	private class fetchRequestsInBackground extends AsyncTask<Integer, Integer, Integer> {

        protected Integer doInBackground(Integer... params) {

        	if(params[0] == 2){
        		//short delay before fetching
        		try{
        			Thread.sleep(2000);
        		}catch(Exception e){}
        	}

        	// webResult is written here on the worker thread and read in onPostExecute; AsyncTask
        	// makes that write visible to the UI thread.
        	webResult = NetworkCall.getWeddarReports(RequestsScreen.this, p1lat, p1lon, p2lat, p2lon);
        	// Any reply shorter than two characters counts as no connection. The shortest JSON
        	// array, "[]", has exactly two characters, so it passes, parses to an empty list and
        	// leads to the sad cloud.
        	if(webResult.length()<2){
        		return Constants.ERROR_NO_INTERNET_CONNECTION;
        	}        	
        	
            return Constants.ALL_OK;
        }

        protected void onPostExecute(Integer result) {

            try{
            	setProgressBarIndeterminateVisibility(false);
            }catch(Exception e){};
            
            // The boxed result is unboxed for this comparison, so == compares the values.
            if(result == Constants.ERROR_NO_INTERNET_CONNECTION){
				Toast.makeText( RequestsScreen.this, 
                	R.string.error_no_internet_connection, 
                	Toast.LENGTH_LONG).show();            	
            }else{

		        //fill requests list
		        try{
		        	JSONArray ja = new JSONArray(webResult);
		        	ArrayList<RequestItem> fetchedItems = new ArrayList<RequestItem>();
		        	JSONObject riItemJson = null;
		        	Boolean gotAtLeast1Request = false;
		        	
		        	for(int i=0; i < ja.length(); i++){
		        		
		        		riItemJson = ja.getJSONObject(i);

		        		// Only the presence of the key matters here; its value is never read, and
		        		// objects without the key are skipped.
		        		if(riItemJson.has("is_request")){

		        			String location_name = riItemJson.getString("location_name");
		        			String location_name_specific;
		        			// Falls back to the general location name, so the specific name is
		        			// never left unset.
		        			if(riItemJson.has("location_name_specific")){
		        				location_name_specific = riItemJson.getString("location_name_specific");
		        			}else{
		        				location_name_specific = riItemJson.getString("location_name");
		        			}
		        			Double latitude = riItemJson.getDouble("latitude");
		        			Double longitude = riItemJson.getDouble("longitude");
		        			String requestor;
		        			if(riItemJson.has("requestor")){
		        				requestor = riItemJson.getString("requestor");
		        			}else{
		        				// A single space stands in when the server sends no requestor.
		        				requestor = " ";
		        			}
		        			// location_name, latitude, longitude, timestamp and key_id are required.
		        			// If any one is missing, a JSONException drops the new list, keeps the
		        			// one shown and shows the sad cloud.
		        			Double timestamp = riItemJson.getDouble("timestamp");
		        			int key_id = riItemJson.getInt("key_id");

		        			fetchedItems.add(new RequestItem(location_name, latitude, longitude, location_name_specific, requestor, timestamp, key_id));
		        			gotAtLeast1Request = true;
		        		}
		        	}

	        		// If nothing matched, the empty list still replaces the old adapter below, so
	        		// the sad cloud shows over an empty list.
	        		if(!gotAtLeast1Request){
	        			
	        			showSadCloud();
	        		}else{
	        			// Hides the sad-cloud views in case an earlier refresh had shown them.
	        			findViewById(R.id.iv_rs_cloud_sad).setVisibility(View.GONE);
	        			findViewById(R.id.tv_rs_sadcloud_top_text).setVisibility(View.GONE);
	        			findViewById(R.id.tv_rs_sadcloud_bottom_text).setVisibility(View.GONE);
	        		}
	        		riItems = fetchedItems;
		        	requests_list.setAdapter(new RequestsAdapter(RequestsScreen.this, riItems));
		        	
		        	
		        }catch(JSONException e){
		        	
		        	// The old riItems and the old adapter stay in place, so the positions of taps
		        	// still match what is on screen.
		        	Utils.debugFunc("JSON parsing error");
		        	showSadCloud();		        	
		        	e.printStackTrace();
		        }       
		        
            }
        }
    } 	   	
    
}
