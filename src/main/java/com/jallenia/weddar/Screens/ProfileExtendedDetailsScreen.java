/*
 * Shows one user's detailed profile statistics, fetched from the server: avatar, name, rank, and
 * the counts of reports, locations, points, reporters and requests. onCreate takes the user from
 * the EXTRA_USER_ID extra, or else the logged-in user's token, and makes the reporters row
 * clickable only for the viewer's own profile. The fetchUserInfo task downloads the JSON into
 * webResult off the UI thread, and its onPostExecute fills the views. onResume runs the fetch
 * again on every return after the first.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileExtendedDetailsScreen extends Activity implements View.OnClickListener{

	/**
	 * Raw body of the last user-info call; the background task writes it, and onPostExecute reads
	 * it only after doInBackground has returned.
	 */
	private String webResult = "";
	/**
	 * Token of the user being shown; it is sent to the server and compared with the logged-in
	 * token to decide whether the reporters row is enabled.
	 */
	private String userToken;
	private DrawableManager dm = new DrawableManager ();
	/**
	 * Set to false at the end of onCreate, so that the onResume call that follows onCreate does
	 * not start a second fetch on top of the one already launched.
	 */
	private boolean firstRun = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A logged-out viewer gets no profile; returning right after finish stops the rest of the
		// setup from running.
		if (!Preferences.getIsLoggedIn(this)) {
			this.finish();
			return;
		}

		// requestWindowFeature has to come before setContentView, because Android throws if a
		// window feature is requested after the content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setProgressBarIndeterminateVisibility(true);
		setContentView(R.layout.profile_extended_details);
		
		Intent thisIntent = getIntent();
		
		if (thisIntent.hasExtra("EXTRA_USER_ID")) {
			userToken = thisIntent.getStringExtra("EXTRA_USER_ID");
			
			// The reporters row leads to the viewer's own reporters list, so it is made clickable
			// only when the profile asked for is the viewer's own.
			if (userToken.equals(Preferences.getUserToken(this))) {
				ImageView reportersArrow = (ImageView) findViewById(R.id.iv_ped_reporters_arrow);
				reportersArrow.setVisibility(View.VISIBLE);
				
				RelativeLayout reportersLayout = (RelativeLayout) findViewById(R.id.rl_ped_reporters);
				reportersLayout.setOnClickListener(this);
				
			}
			
		} else {
			userToken = Preferences.getUserToken(this);
			ImageView reportersArrow = (ImageView) findViewById(R.id.iv_ped_reporters_arrow);
			reportersArrow.setVisibility(View.VISIBLE);
			
			RelativeLayout reportersLayout = (RelativeLayout) findViewById(R.id.rl_ped_reporters);
			reportersLayout.setOnClickListener(this);

		}
		
		new fetchUserInfo().execute(1);
		firstRun = false;
	}
	
	protected void onResume() {
		try {
			// getParent() is null when this screen is not embedded in a parent activity; the
			// exception that follows is swallowed, and the title is then simply not set.
			this.getParent().setTitle(getString(R.string.titlebar_weddar) +" - "+getString(R.string.titlebar_profile));
		} catch (Exception e) {
		}
		super.onResume();
		if (!firstRun) {
			try {
				this.getParent().setProgressBarIndeterminateVisibility(true);
			} catch (Exception e) {
			}
			new fetchUserInfo().execute(1);
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_ped_reporters:
			Intent reportersScreen = new Intent(this, ReportersScreen.class);
			startActivity(reportersScreen);
			break;
			
		default:
			break;
		}
	}
	
	private class fetchUserInfo extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			webResult = NetworkCall.getUserInfo(ProfileExtendedDetailsScreen.this, userToken);	// userToken class variable, might have been carried from simple details or from own profile.
			// Anything shorter than "{}" cannot be a JSON object, so it counts as a failed call.
			// Returning ERROR_NO_INTERNET_CONNECTION means failure and ALL_OK means success.
			if (webResult.length() < 2) {
				return Constants.ERROR_NO_INTERNET_CONNECTION;
			} else {
				return Constants.ALL_OK;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			setProgressBarIndeterminateVisibility(false);
			if (result == Constants.ERROR_NO_INTERNET_CONNECTION) {
				Toast.makeText(ProfileExtendedDetailsScreen.this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject userJson = new JSONObject(webResult);
					 
					// userinfo section
					ImageView avatarView = (ImageView) findViewById(R.id.iv_ped_useravatar);
					dm.fetchDrawableOnThread(userJson.getString("picture_url"), avatarView);
					TextView usernameView = (TextView) findViewById(R.id.tv_ped_username);
					usernameView.setText(userJson.getString("name"));
					TextView rankView = (TextView) findViewById(R.id.tv_ped_rank);
					// The tests run in order, and the first threshold the points fall below picks
					// the label; points exactly on a threshold fail that test and move on to the
					// next rank.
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
					
					TextView reportsValueView = (TextView) findViewById(R.id.tv_ped_reports_value);
					// org.json getString turns numeric values into text, so the counts can be set
					// on the views directly.
					reportsValueView.setText(userJson.getString("report_count"));
					
					TextView locationsValueView = (TextView) findViewById(R.id.tv_ped_locations_value);
					locationsValueView.setText(userJson.getString("location_count"));
					
					TextView pointsValueView = (TextView) findViewById(R.id.tv_ped_points_value);
					pointsValueView.setText(userJson.getString("points"));
					
					TextView reportersValueView = (TextView) findViewById(R.id.tv_ped_reporters_value);
					reportersValueView.setText(userJson.getString("friend_count"));
					
					TextView requestsValueView = (TextView) findViewById(R.id.tv_ped_requests_value);
					requestsValueView.setText(userJson.getString("request_count"));
					
				} catch (JSONException e) {
					Utils.debugFunc("[ProfileExtended] JSON parsing error");
					e.printStackTrace();
				}
			}
		}
	}
}
