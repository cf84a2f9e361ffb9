package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.LeaderboardItem;
import com.jallenia.weddar.Utils.NetworkCall;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.adapters.LeaderboardAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs inside a parent activity, and the title bar and spinner are set through getParent().
 */
public class LeaderboardScreen extends Activity implements AdapterView.OnItemClickListener  {

    ArrayList<LeaderboardItem> lbItems = null;
    ListView leaderboard_list = null;
    
	String webResult = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Set the progressbar to indeterminate (spinning) mode
	    try {
	    	// The spinner is cosmetic, so any exception from it is swallowed.
	    	getParent().setProgressBarIndeterminateVisibility(true);
	    } catch (Exception e) { /* Do nothing, this is not critical. (Just spinning ActionBar Clock */ }
	    
	    setContentView(R.layout.leaderboard);
	    getParent().setTitle(getString(R.string.titlebar_weddar) + " - " + getString(R.string.titlebar_leaderboard));

	    leaderboard_list = (ListView)findViewById(R.id.leaderboard_list);
	    leaderboard_list.setDividerHeight(0);
	    leaderboard_list.setOnItemClickListener(this);

        // Fetch Leaderboard items in a background thread to prevent blocking UI.
        new fetchLeaderboard().execute(1);
        
        // Add the custom font
        Typeface font1 = Typeface.createFromAsset(getAssets(), "fonts/galaxiecassiopeiabasicbold.ttf");
        TextView tv_title = (TextView)findViewById(R.id.tv_lb_title);
        tv_title.setTypeface(font1);
	}
	
	@Override
	protected void onResume(){
	   // The title belongs to the parent, so it is set again each time this screen resumes.
	   getParent().setTitle(getString(R.string.titlebar_weddar) + " - " + getString(R.string.titlebar_leaderboard));
	   super.onResume();
   }
	
	/**
	 * Handle a clicked user on the leaderboard
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Go to the user's profile
        Intent userProfile = new Intent(this, ProfileSimpleDetailsScreen.class);
        // lbItems is filled only after a successful fetch. Its positions match the list rows
        // because the adapter is built from this same list.
        userProfile.putExtra("EXTRA_USER_ID", lbItems.get(position).getToken() );
        startActivity(userProfile);
	}
	
    // Standalone task used to perform network calls in a background thread to prevent lock-ups.
    private class fetchLeaderboard extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
	        
	        webResult = NetworkCall.getLeaderboard(LeaderboardScreen.this);

	        // A reply shorter than two characters is treated as a network error and never
	        // parsed.
	        if ( webResult.length() < 2 ) {
		        return Constants.ERROR_NO_INTERNET_CONNECTION;
	        } else {
	        	// The JSON parsing occurs in the UI Thread in onPostExecute()
	        	return Constants.ALL_OK;
			}
        }

        protected void onPostExecute(Integer result) { // This method is called automatically after the above function

    	    // Remove the progressbar after completion
    	    try {
    	    	LeaderboardScreen.this.getParent().setProgressBarIndeterminateVisibility(false);
    	    } catch (Exception e) { /* Do nothing, this is not critical. (Just spinning ActionBar Clock */ }
        	
            if ( result == Constants.ERROR_NO_INTERNET_CONNECTION ) {
                // Network Error
                Toast.makeText(LeaderboardScreen.this, R.string.error_no_internet_connection,
                        Toast.LENGTH_LONG).show();
            } else {
                try {
					JSONArray ja = new JSONArray(webResult);

	                // 50 is only the initial capacity, and longer arrays grow the list.
	                ArrayList<LeaderboardItem> fetchedItems = new ArrayList<LeaderboardItem>(50); 

					// A missing key or wrong type in any entry aborts the whole loop. No adapter
					// is set then, so the list and lbItems keep whatever they showed before.
					for (int i=0; i < ja.length(); i++) {
					    JSONObject lbitemJson = ja.getJSONObject(i);
					    // Declare the above variables and initialize them from the JSON array
					    // (Leaderboard)
					    String username = lbitemJson.getString("name");
					    int score = lbitemJson.getInt("points");
					    String photo_url = lbitemJson.getString("picture_url");
					    String utoken = lbitemJson.getString("token");
					    int setting_privacy = lbitemJson.getInt("setting_privacy");
					    

					    // i is the zero-based position in the server's order.
					    fetchedItems.add(new LeaderboardItem(i, username, score, photo_url, utoken, setting_privacy) );
					}
	                
					lbItems = fetchedItems;
					leaderboard_list.setAdapter(new LeaderboardAdapter(LeaderboardScreen.this, lbItems));


	            } catch (JSONException e) {
	                Utils.debugFunc("JSON parsing error");
					e.printStackTrace();
				}
            }
        }
    }
}
