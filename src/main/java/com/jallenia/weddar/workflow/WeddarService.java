/*
 * Each intent names its action by the extra it carries. onHandleIntent checks those extras in a
 * fixed order and runs only the first match, reading that action's other extras and passing them,
 * with a new HTTP client, to the matching NetworkCall method. IntentService hands intents one at a
 * time to its worker thread, so actions run in the order they were started. An intent with none of
 * the action extras does nothing.
 */
package com.jallenia.weddar.workflow;

import android.app.IntentService;
import android.content.Intent;

import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.NetworkCall;
import com.jallenia.weddar.Utils.Preferences;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Carries out, off the main thread, each server action that a screen asks for through an extra.
 */
public class WeddarService extends IntentService {

	public WeddarService() {
		super("WeddarService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A new client is made for every intent, so nothing is shared between actions.
		HttpClient httpClient = new DefaultHttpClient();

		if (intent.hasExtra(Constants.EXTRA_WS_SYNC_REMOTE_PREFS)) {
			// Sends the locally stored preference value and reads no other extras from the intent.
			NetworkCall.setUserPrivacy(this, httpClient, Preferences.getShareAnnonymous(this));
		} else if (intent.hasExtra(Constants.EXTRA_MAKE_REQUEST)) {
			NetworkCall.makeWeddarRequest(this, httpClient,
					intent.getStringExtra(Constants.EXTRA_MAKE_REQUEST_LATITUDE),
					intent.getStringExtra(Constants.EXTRA_MAKE_REQUEST_LONGITUDE),
					intent.getStringExtra(Constants.EXTRA_MAKE_REQUEST_LOCATION_NAME),
					intent.getStringExtra(Constants.EXTRA_MAKE_REQUEST_LOCATION_NAME_SPECIFIC));
		} else if (intent.hasExtra(Constants.EXTRA_WS_MAKE_REPORT)) {
			// Whether the report answers a request is sent as the text "true" or "false". It comes
			// from whether EXTRA_IS_REQUEST is present, not from its value.
			NetworkCall.reportWeather(this, httpClient,
					intent.getStringExtra(Constants.EXTRA_WS_REPORT_CONDITION),
					intent.getStringExtra(Constants.EXTRA_WS_REPORT_LATITUDE),
					intent.getStringExtra(Constants.EXTRA_WS_REPORT_LONGITUDE),
					intent.getStringExtra(Constants.EXTRA_WS_REPORT_LOCATION_NAME),
					intent.getStringExtra(Constants.EXTRA_WS_REPORT_LOCATION_NAME_SPECIFIC),
					intent.getStringExtra(Constants.EXTRA_WS_REPORT_SNOW_MOD),
					intent.getStringExtra(Constants.EXTRA_WS_REPORT_WIND_MOD),
					intent.getStringExtra(Constants.EXTRA_WS_REPORT_RAIN_MOD),
					intent.getStringExtra(Constants.EXTRA_WS_REPORT_CLOUD_MOD),
					Boolean.toString(intent.hasExtra(Constants.EXTRA_IS_REQUEST)),
					intent.getStringExtra(Constants.EXTRA_IS_REQUEST_KEYID));
		} else if (intent.hasExtra(Constants.EXTRA_WS_ADD_LOCATION)) {
			NetworkCall.addLocation(this, httpClient,
					intent.getStringExtra(Constants.EXTRA_WS_ADD_LOCATION_LAT),
					intent.getStringExtra(Constants.EXTRA_WS_ADD_LOCATION_LON),
					intent.getStringExtra(Constants.EXTRA_WS_ADD_LOCATION_NAME));
		} else if (intent.hasExtra(Constants.EXTRA_WS_REMOVE_LOCATION)) {
			// If the key id extra is missing, the id sent is the text "-1".
			NetworkCall.removeLocation(this, httpClient,
					Integer.toString(intent.getIntExtra(Constants.EXTRA_WS_REMOVE_LOCATION_KEYID, -1)));
		} else if (intent.hasExtra(Constants.EXTRA_WS_ADD_FRIEND)) {
			NetworkCall.addFriend(this, httpClient, intent.getStringExtra(Constants.EXTRA_WS_ADD_FRIEND_VALUE));
		} else if (intent.hasExtra(Constants.EXTRA_WS_REMOVE_FRIEND)) {
			NetworkCall.removeFriend(this, httpClient, intent.getStringExtra(Constants.EXTRA_WS_REMOVE_FRIEND_TOKEN));
		}
	}
}
