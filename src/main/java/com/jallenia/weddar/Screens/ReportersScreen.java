/*
 * Shows the reporters list fetched from the network each time the screen resumes, using a
 * background task. The JSON array is turned into ReporterItem objects in a sorted set. Header
 * items are then inserted so that items with the same first letter form a group. The resulting
 * flat list backs the adapter and the click handlers. A tap on a reporter opens its profile by
 * token. A long press offers delete, which asks WeddarService to remove that reporter and then
 * fetches the list again after a short wait. An empty or unparseable reply shows the empty-state
 * views.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.NetworkCall;
import com.jallenia.weddar.Utils.ReporterItem;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.adapters.ReportersAdapter;
import com.jallenia.weddar.workflow.WeddarService;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportersScreen extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	/**
	 * riItems holds parsed reporters in the set's order, with items that compare equal collapsed
	 * into one. riItemsAux is the same list with header items added, and it is the list click
	 * positions index into.
	 */
	SortedSet<ReporterItem> riItems = null;
	ArrayList<ReporterItem> riItemsAux = null;
	ListView reporters_list = null;
	/**
	 * Raw reply of the last fetch, written on the background thread and parsed in onPostExecute.
	 */
	String webResult = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.reporters_screen);
        
        setTitle(getString(R.string.titlebar_weddar)+" - "+getString(R.string.titlebar_reporters));
        
        reporters_list = (ListView)findViewById(R.id.reporters_list);
        reporters_list.setDividerHeight(0);
        reporters_list.setOnItemClickListener(this);
        reporters_list.setOnItemLongClickListener(this);             
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        Utils.debugFunc("ReportersScreen onResume");
        //show progress bar
        try {
        	setProgressBarIndeterminateVisibility(true);
        } catch (Exception e) {
        	
        }
        
    	// Argument 1 fetches at once; 2 is used after a delete.
    	new fetchReportersBackground().execute(1);

		
	}
	
	 private class fetchReportersBackground extends AsyncTask<Integer, Integer, Integer> {
	     
	     protected Integer doInBackground(Integer... key) {
	    	 
	    	 // Only key 2 waits; an interrupted sleep is ignored and the fetch proceeds.
	    	 if (key[0] == 2) {
	    		 //called after a delete: wait 2 secs before fetching the list again
	    		 
	    		 try {
						Thread.sleep(2000);
					} catch (Exception e1) {
					}
	    	 }
	    	 	    	 
	    	 //fetch the reporters list
	    	 
		    	 webResult = NetworkCall.getReporters(ReportersScreen.this);
		    	 
		    	 // A result of one character or less counts as no connection. webResult is a
		    	 // field written here and read in onPostExecute.
		    	 if (webResult.length()>1) {	    	 
		    		 return Constants.ALL_OK;
		    	 }
		    	 else {
		    		 return Constants.ERROR_NO_INTERNET_CONNECTION;
		    	 }
	     }
	     
	     protected void onPostExecute(Integer result) {
	    	 try {
	    		 setProgressBarIndeterminateVisibility(false);
	    	 } catch (Exception e) {
	    		 	    		 
	    	 }
	    	 
	    	 // On a failed fetch only a toast appears; the list and its adapter from an earlier
	    	 // fetch stay in place.
	    	 if (result == Constants.ERROR_NO_INTERNET_CONNECTION) {
	    		 Toast.makeText(ReportersScreen.this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show(); 
	    	 }
	    	 else {
	    		 try {
	    		     JSONArray ja = new JSONArray(webResult);
	    		     // An empty array shows the empty-state views; a non-empty one hides them
	    		     // again, since they may be left visible from an earlier fetch.
	    		     if (ja.length() == 0) {
	    		         showSadCloud();
	    		     } else {
	    		         findViewById(R.id.iv_rp_cloud_sad).setVisibility(View.GONE);
	    		         findViewById(R.id.tv_rp_sadcloud_top_text).setVisibility(View.GONE);
	    		         findViewById(R.id.tv_rp_sadcloud_bottom_text).setVisibility(View.GONE);
	    		     }
	    		     // Every key read below is required; a missing or mistyped one throws a
	    		     // JSONException, which ends parsing and shows the empty state.
	    		     riItems = new TreeSet<ReporterItem>();
	    		       
	    		     JSONObject riItemJson;
	    		     for (int i=0; i<ja.length(); i++) {
	    		         String username, photo_url, utoken;
	    		         int points, setting_privacy, location_count, request_count;
	    		         boolean weddar_account;
	    		         
	    		         riItemJson = ja.getJSONObject(i);
	    		         
	    		         username = riItemJson.getString("name");
	    		         points = riItemJson.getInt("points");
	    		         photo_url = riItemJson.getString("picture_url");
	    		         utoken = riItemJson.getString("token");
	    		         setting_privacy  = riItemJson.getInt("setting_privacy");
	    		         // Any value other than 1 counts as false.
	    		         if (riItemJson.getInt("weddar_account") == 1)
	    		             weddar_account = true;
	    		         else
	    		             weddar_account = false;
	    		         location_count = riItemJson.getInt("location_count");
	    		         request_count = riItemJson.getInt("request_count");
	    		         
	    		         riItems.add(new ReporterItem(username, photo_url, utoken, points,
	    		          		location_count, request_count, setting_privacy, weddar_account));                  
	    		     }
	    		       
	    		     //now group by starting letter
	    		     riItemsAux = new ArrayList<ReporterItem>(30);
	    		     // The initial " " makes the first item always open a group. Usernames must be
	    		     // non-empty, since substring(0, 1) throws on an empty one. Letters compare
	    		     // case-sensitively, so "a" and "A" get separate headers. For example, Ana,
	    		     // Bob, Bea gives A, Ana, B, Bea, Bob, as the set keeps usernames sorted.
	    		     String previousStartLetter=" ";
	    		     for(ReporterItem ri : riItems){
	    		         if (ri.getUsername().substring(0, 1).equals(previousStartLetter)) {
	    		             riItemsAux.add(ri);
	    		         }
	    		         else {
	    		             previousStartLetter = ri.getUsername().substring(0, 1);
	    		             riItemsAux.add(new ReporterItem(true, previousStartLetter));
	    		             riItemsAux.add(ri);
	    		         }                  
	    		     }
	    		       
	    		     // A new adapter replaces the old one on each successful parse.
	    		     reporters_list.setAdapter(new ReportersAdapter(ReportersScreen.this,riItemsAux));                	  
	    		 } catch (JSONException e) {
	    		     Utils.debugFunc("JSON parsing error");
	    		     showSadCloud();
	    		     e.printStackTrace();
	    		 }
	    	 
	    	 }
	     }
	 }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows ignore taps.
		if (!riItemsAux.get(position).isTitle()) {
			Intent userProfile = new Intent(this, ProfileSimpleDetailsScreen.class);
			userProfile.putExtra("EXTRA_USER_ID", riItemsAux.get(position).getToken());
			startActivity(userProfile);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returning true consumes the long press so onItemClick does not also fire; headers return
		// false and get no menu.
		if (!riItemsAux.get(position).isTitle()) {
			AlertDialog.Builder optionsList = new AlertDialog.Builder(ReportersScreen.this);
			optionsList.setTitle(R.string.operations);
						
			CharSequence[] items = {getString(R.string.delete)};
			
			optionsList.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The dialog has a single item, so index 0 is delete.
					if(which==0)
					{
						Intent removeFriendInService = new Intent(ReportersScreen.this, WeddarService.class);
						removeFriendInService.putExtra("EXTRA_WS_REMOVE_FRIEND", true);
						removeFriendInService.putExtra("EXTRA_WS_REMOVE_FRIEND_TOKEN", riItemsAux.get(position).getToken());
						startService(removeFriendInService);
						
						try {
							setProgressBarIndeterminateVisibility(true);
						} catch (Exception e) {
							
						}
						
						// Refetch with key 2, which delays the fetch by two seconds before reading
						// the list again.
						new fetchReportersBackground().execute(2);
						
					}
					
				}
			});	
			
			AlertDialog optionsDialog = optionsList.create();
			optionsDialog.show();
			return true;
		} else {
			return false;
		}	
	}
	
	/**
	 * Reveals the empty-state image and texts. A later non-empty list hides them again.
	 */
	private void showSadCloud(){
	    
		Utils.debugFunc("Will show sad cloud");
		
	    Typeface galaxieFont;
	    ImageView sadCloud;
	    TextView sadTopText, sadBottomText;
	        
	    galaxieFont = Typeface.createFromAsset(getAssets(),
	            "fonts/galaxiecassiopeiabasicbold.ttf");
	    
	    sadCloud = (ImageView)findViewById(R.id.iv_rp_cloud_sad);
	    sadCloud.setVisibility(View.VISIBLE);
	    
	    sadTopText = (TextView)findViewById(R.id.tv_rp_sadcloud_top_text);
	    sadTopText.setVisibility(View.VISIBLE);
	    sadTopText.setTypeface(galaxieFont);
	    
	    sadBottomText = (TextView)findViewById(R.id.tv_rp_sadcloud_bottom_text);
	    sadBottomText.setVisibility(View.VISIBLE);
	    sadBottomText.setTypeface(galaxieFont);
	}
	
}
