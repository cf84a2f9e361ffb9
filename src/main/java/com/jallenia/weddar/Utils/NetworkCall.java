/*
 * Wraps every HTTP call the app makes to its backend and to a geocoding service, each as a static
 * method that blocks the calling thread until the response arrives. Read calls return the response
 * body as a String and fall back to "" on any failure. Write calls return true only when the
 * caller-supplied HttpClient finished without an IOException. Reads come in two styles:
 * downloadStringFromURL does a plain URLConnection GET (used by the geocoder and leaderboard),
 * while the others POST through a fresh DefaultHttpClient. Every backend POST carries
 * current_user_token and secret_token, read from Preferences at call time.
 */
package com.jallenia.weddar.Utils;

import android.content.Context;
import android.location.Location;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class NetworkCall {
	
	/**
	 * Fetches stringURL with a GET and returns the whole body, decoded by new String(byte[]) with
	 * the platform default charset. When offline it throws before opening any connection. Any
	 * IOException, including a malformed URL or an error status reported by getInputStream, is
	 * only logged and yields "", so callers cannot tell a failed download from an empty body.
	 */
	public static String downloadStringFromURL(String stringURL, Context ctx) throws ExecutionException{
		String result = "";
		try{
			if(!Utils.isConnectedToInternet(ctx)){
				// ExecutionException's String constructor is protected, so an anonymous subclass
				// is needed to throw it with a message; the serialVersionUID only satisfies
				// Serializable.
				throw new ExecutionException("NOT CONNECTED TO THE INTERNET!"){
					private static final long serialVersionUID = 1L;};
			}
			URL url = new URL(stringURL);
			URLConnection ucon = url.openConnection();
			
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			// The buffer starts at 50 bytes and grows as bytes are appended, so this size does not
			// limit the body length.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			// Reads one byte per call; the BufferedInputStream serves these from its internal
			// buffer instead of hitting the socket each time, and -1 marks end of stream.
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			return new String(baf.toByteArray());
		} catch (IOException e) {
			Utils.debugFunc("Download error: " + e.getMessage());
		}
		// Reached only after an IOException was caught, so the empty string is returned.
		return result;
		
	}
	
	/**
	 * Asks the geocoding endpoint about loc's coordinates and returns its JSON text, or "" when
	 * offline or when the download fails. Coordinates are built with Double.toString and joined by
	 * a comma, so latitude 48.85 and longitude 2.35 give q=48.85,2.35. A null loc throws
	 * NullPointerException, which the catch below does not cover.
	 */
	public static String getGeocoderInformations(Context ctx, Location loc){
		String result = "";
		try {
			// Logs the same URL that is built again for the request, so both strings must change
			// together for the log to stay accurate.
			Utils.debugFunc("Will call URL : http://maps.google.com/maps/geo?q="
							+ Double.toString(loc.getLatitude()) + ","
							+ Double.toString(loc.getLongitude())
							+ "&output=json&oe=utf8&sensor=true" + "&key="
							+ "YOUR_GOOGLE_MAPS_API_KEY");
			
			result = downloadStringFromURL(
					"http://maps.google.com/maps/geo?q="
							+ Double.toString(loc.getLatitude()) + ","
							+ Double.toString(loc.getLongitude())
							+ "&output=json&oe=utf8&sensor=true" + "&key="
							+ "YOUR_GOOGLE_MAPS_API_KEY", ctx);
		} catch (ExecutionException e){	}
		return result;
	}
	
	/**
	 * GETs the leaderboard without any user tokens and returns the body, or "" on failure. Only
	 * the offline case is logged here; other failures are logged inside downloadStringFromURL.
	 */
	public static String getLeaderboard(Context ctx){
		String result = "";
		String url = "http://api.example" + "/leaderboard";
		try {
			result = downloadStringFromURL(url, ctx);
		} catch (ExecutionException e) {
			Utils.debugFuncError("Leaderboard fetch caught No Internet Exception. E: " + e.getMessage());
		}		
		return result;
	}
	
	/**
	 * POSTs the stored tokens to the friends list endpoint with a new DefaultHttpClient and
	 * returns the body for status 200 or 304. Any other status, or a protocol or I/O error, leaves
	 * the result as "". getLocations, getUserInfo and getWeddarReports follow the same pattern
	 * with other endpoints and fields.
	 */
	public static String getReporters(Context ctx){
		HttpClient httpclient = new DefaultHttpClient();
		String url = "http://api.example" + "/friends/list";

		String responseBody = "";
		
		Utils.debugFunc("Will try to fetch Reporters from: " + url);

		HttpPost httppost = new HttpPost(url);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));
		

		try {
			// Encodes the pairs as a form body; without a charset argument the entity uses the
			// HttpClient default, unlike the UTF-8 passed in addLocation, makeWeddarRequest and
			// reportWeather.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			try {
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					// EntityUtils.toString reads the entire entity, using the charset named in its
					// Content-Type and falling back to ISO-8859-1 when none is given.
					responseBody = EntityUtils.toString(response.getEntity());
				} else {
					Utils.debugFunc("Error: http response status line: " + response.getStatusLine().toString());
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return responseBody;
	}
	
	/**
	 * Same request shape as getReporters, but against the locations list; the body is also logged
	 * before returning, so an empty result shows up in the logs.
	 */
	public static String getLocations(Context ctx){
		HttpClient httpclient = new DefaultHttpClient();
		String url = "http://api.example" + "/locations/list";

		String responseBody = "";


		HttpPost httppost = new HttpPost(url);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);		
		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));
		
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			try {
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					responseBody = EntityUtils.toString(response.getEntity());

				} else {
					Utils.debugFunc("Error: http response status line: " + response.getStatusLine().toString());
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Utils.debugFunc("Locations fetch result: " + responseBody);
		return responseBody;
		
	}

	/**
	 * Requests the profile of userToken on behalf of the stored user. userToken goes out as
	 * user_token next to current_user_token, so the two may differ. The result is "" on any
	 * failure or on a status other than 200 or 304.
	 */
	public static String getUserInfo(Context ctx, String userToken){
		HttpClient httpclient = new DefaultHttpClient();
		String url = "http://api.example" + "/users/get";

		String responseBody = "";
		
		
		HttpPost httppost = new HttpPost(url);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("user_token", userToken));
		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));
		
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			try {
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					responseBody = EntityUtils.toString(response.getEntity());

				} else {
					Utils.debugFunc("Error: http response status line: " + response.getStatusLine().toString());
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return responseBody;
	}
	
	
	/**
	 * Sends the privacy choice through the caller's HttpClient rather than a new one.
	 * BasicResponseHandler throws an HttpResponseException, which is an IOException, for status
	 * 300 or above. That lands in the catch and yields false, so true means the server answered
	 * with a 2xx. The response body is only logged.
	 */
	public static boolean setUserPrivacy(Context ctx, HttpClient httpClient, boolean isAnnonymous){
		String url = "http://api.example" + "/setting_privacy";
		// create request
		HttpPost httppost = new HttpPost(url);
		boolean requestWasSuccessful = false;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		
		// isAnnonymous true sends value 2; false sends 1.
		String privacy = isAnnonymous ? "2" : "1";
		nameValuePairs.add(new BasicNameValuePair("value", privacy));
		
		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));

		// The socket read timeout is set on this request's params rather than on the shared
		// client.
		final HttpParams params = httppost.getParams();
		HttpConnectionParams.setSoTimeout(params, Constants.DEFAULT_CONNECTION_TIMEOUT); // 30 second timeout
		httppost.setParams(params);
		
		
		try {

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// make request
			String responseString = httpClient.execute(httppost, new BasicResponseHandler());

			Utils.debugFunc("SetPrivacyResponse: " + responseString);

			// Reached only if execute returned normally, meaning the status was below 300.
			requestWasSuccessful = true;

		} catch (IOException e) {
			e.printStackTrace();
			Utils.debugFunc("Was unable to set user privacy. Connection failed.");
		}
		
		return requestWasSuccessful;
	}
	
	/**
	 * Posts a report to /reports/add, the same endpoint reportWeather uses, but with condition
	 * fixed at "0" and no modifier or share fields. Coordinates and names are passed through
	 * unchanged as strings. Success follows the setUserPrivacy rule: true only when no IOException
	 * was raised.
	 */
	public static boolean makeWeddarRequest(Context ctx, HttpClient httpClient, String lat, String lon, String locationName, String specificLocationName){
		String url = "http://api.example" + "/reports/add";
		// create request
		HttpPost httppost = new HttpPost(url);

		boolean requestWasSuccessful = false;
		

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
		
		Utils.debugFunc("Latitude: " + lat);

		// POST Params
		nameValuePairs.add(new BasicNameValuePair("latitude", lat));
		nameValuePairs.add(new BasicNameValuePair("longitude", lon));
		nameValuePairs.add(new BasicNameValuePair("location_name", locationName));
		nameValuePairs.add(new BasicNameValuePair("location_name_specific", specificLocationName));
		nameValuePairs.add(new BasicNameValuePair("condition", "0"));

		
		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));
		
		final HttpParams params = httppost.getParams();
		HttpConnectionParams.setSoTimeout(params, Constants.DEFAULT_CONNECTION_TIMEOUT); // 30 second timeout
		httppost.setParams(params);

		

		try {

			// Passing UTF-8 makes names outside Latin-1 percent-encode as UTF-8 bytes.
			// setContentEncoding also attaches a Content-Encoding header of UTF-8 to the entity.
			UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			uefe.setContentEncoding("UTF-8");
			httppost.setEntity(uefe);

			// make request
			String responseString = httpClient.execute(httppost, new BasicResponseHandler());

			Utils.debugFunc("Make weddarRequest: " + responseString);

			requestWasSuccessful = true;

		} catch (IOException e) {
			e.printStackTrace();
			Utils.debugFunc("Was unable to make weddarRequest. Connection failed.");
		}
		return requestWasSuccessful;
	}
	
	/**
	 * Adds userToken as a friend of the stored user, with the same timeout, success and failure
	 * rules as setUserPrivacy.
	 */
	public static boolean addFriend(Context ctx, HttpClient httpClient, String userToken){
		String url = "http://api.example" + "/friends/add";
		// create request
		HttpPost httppost = new HttpPost(url);
		boolean requestWasSuccessful = false;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		nameValuePairs.add(new BasicNameValuePair("user_token", userToken));
		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));

		final HttpParams params = httppost.getParams();
		HttpConnectionParams.setSoTimeout(params, Constants.DEFAULT_CONNECTION_TIMEOUT); // 30 second timeout
		httppost.setParams(params);

		
		try {

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// make request
			String responseString = httpClient.execute(httppost, new BasicResponseHandler());

			Utils.debugFunc("Add Friend response: " + responseString);

			requestWasSuccessful = true;

		} catch (IOException e) {
			e.printStackTrace();
			Utils.debugFunc("Was unable to add friend. Connection failed.");
		}
		
		return requestWasSuccessful;
	}
	
	/**
	 * Mirror of addFriend against /friends/remove, with identical form fields.
	 */
	public static boolean removeFriend(Context ctx, HttpClient httpClient, String userToken){
		String url = "http://api.example" + "/friends/remove";
		// create request
		HttpPost httppost = new HttpPost(url);
		boolean requestWasSuccessful = false;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		nameValuePairs.add(new BasicNameValuePair("user_token", userToken));
		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));

		final HttpParams params = httppost.getParams();
		HttpConnectionParams.setSoTimeout(params, Constants.DEFAULT_CONNECTION_TIMEOUT); // 30 second timeout
		httppost.setParams(params);

		

		try {

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// make request
			String responseString = httpClient.execute(httppost, new BasicResponseHandler());

			Utils.debugFunc("Remove Friend response: " + responseString);

			requestWasSuccessful = true;

		} catch (IOException e) {
			e.printStackTrace();
			Utils.debugFunc("Was unable to remove friend. Connection failed.");
		}
		
		return requestWasSuccessful;
	}
	
	/**
	 * Removes a stored location; locationID is sent unchanged as location_id. The true/false
	 * result follows the setUserPrivacy rule.
	 */
	public static boolean removeLocation(Context ctx, HttpClient httpClient, String locationID){
		String url = "http://api.example" + "/locations/remove";
		// create request
		HttpPost httppost = new HttpPost(url);
		boolean requestWasSuccessful = false;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		nameValuePairs.add(new BasicNameValuePair("location_id", locationID));
		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));

		final HttpParams params = httppost.getParams();
		HttpConnectionParams.setSoTimeout(params, Constants.DEFAULT_CONNECTION_TIMEOUT); // 30 second timeout
		httppost.setParams(params);

		

		try {

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// make request
			String responseString = httpClient.execute(httppost, new BasicResponseHandler());

			Utils.debugFunc("Remove location response: " + responseString);

			requestWasSuccessful = true;

		} catch (IOException e) {
			e.printStackTrace();
			Utils.debugFunc("Was unable to location friend. Connection failed.");
		}
		
		return requestWasSuccessful;
	}
	
	/**
	 * Saves a named location for the stored user. Like makeWeddarRequest it encodes the form as
	 * UTF-8, so locationName may hold any Unicode text.
	 */
	public static boolean addLocation(Context ctx, HttpClient httpClient, String latitude, String longitude, String locationName){
		String url = "http://api.example" + "/locations/add";
		HttpPost httppost = new HttpPost(url);
		boolean requestWasSuccessful = false;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

		Utils.debugFunc("latitude POST: " + latitude);
		
		nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
		nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
		nameValuePairs.add(new BasicNameValuePair("name", locationName));
		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));

		final HttpParams params = httppost.getParams();
		HttpConnectionParams.setSoTimeout(params, Constants.DEFAULT_CONNECTION_TIMEOUT); // 30 second timeout
		httppost.setParams(params);

		
		try {
			
			UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			uefe.setContentEncoding("UTF-8");
			httppost.setEntity(uefe);
			
			// make request
			String responseString = httpClient.execute(httppost, new BasicResponseHandler());

			Utils.debugFunc("Add location response: " + responseString);

			requestWasSuccessful = true;

		} catch (IOException e) {
			e.printStackTrace();
			Utils.debugFunc("Was unable to add location. Connection failed.");
		}
		
		return requestWasSuccessful;
	}
	
	/**
	 * Fetches reports for two coordinate pairs and returns the body for status 200 or 304,
	 * otherwise "". Each Double is converted with toString, so 51.5 is sent as "51.5". A null
	 * argument throws NullPointerException before any request is made.
	 */
	public static String getWeddarReports(Context ctx, Double lat1, Double long1, Double lat2, Double long2){
		HttpClient httpclient = new DefaultHttpClient();
		String url = "http://api.example" + "/reports/list";
	
		String responseBody = "";
		
		
		HttpPost httppost = new HttpPost(url);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("latitude_1", lat1.toString()));
		nameValuePairs.add(new BasicNameValuePair("longitude_1",  long1.toString()));
		nameValuePairs.add(new BasicNameValuePair("latitude_2", lat2.toString()));
		nameValuePairs.add(new BasicNameValuePair("longitude_2", long2.toString()));
		
		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));
		
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			try {
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					responseBody = EntityUtils.toString(response.getEntity());

				} else {
					Utils.debugFunc("Error: http response status line: " + response.getStatusLine().toString());
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return responseBody;
	}
	
	/**
	 * Posts a full weather report through the caller's HttpClient and returns true only when no
	 * IOException occurred; a status of 300 or above surfaces as one through BasicResponseHandler.
	 * All values travel as strings. isAnsweringRequest is compared to the literal "true", and it
	 * must be non-null, as must location_name.
	 */
	public static boolean reportWeather(Context ctx, HttpClient httpClient, String condition, String latitude, String longitude, String location_name, String location_name_specific, String snowMod, String windMod, String rainMod, String cloudMod, String isAnsweringRequest, String key_id){
		// get url
		String url = "http://api.example" + "/reports/add";
		// create request
		HttpPost httppost = new HttpPost(url);
		boolean requestWasSuccessful = false;


		// calculate the number of parameters going into the request
		List<NameValuePair> nameValuePairs;

		// Capacity is exact: 13 fixed pairs (two share flags, condition, two coordinates, two
		// names, four modifiers, two tokens), plus request_key_id when answering a request. That
		// extra pair is added first, so it leads the form body.
		if(isAnsweringRequest.equals("true")){
			nameValuePairs = new ArrayList<NameValuePair>(14);
			nameValuePairs.add(new BasicNameValuePair("request_key_id", key_id));
		}else{
			nameValuePairs = new ArrayList<NameValuePair>(13);
		}

		// POST Params

		nameValuePairs.add(new BasicNameValuePair("share_to_twitter", Boolean.toString(Preferences.getShareToTwitter(ctx))));
		// Share flags are read from Preferences and sent as "true" or "false".
		nameValuePairs.add(new BasicNameValuePair("share_to_facebook", Boolean.toString(Preferences.getShareToFacebook(ctx))));
		nameValuePairs.add(new BasicNameValuePair("condition", condition));
		nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
		nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
		// The specific field carries the combined name. For example, location_name "Paris" with
		// location_name_specific "Montmartre" sends "Montmartre, Paris". When the two are equal it
		// sends just "Paris", so the name is not repeated.
		String full_location_name = location_name;
		if(!location_name.equals(location_name_specific)){
			full_location_name = location_name_specific + ", " + location_name;
		}
		nameValuePairs.add(new BasicNameValuePair("location_name", location_name));
		nameValuePairs.add(new BasicNameValuePair("location_name_specific", full_location_name));
		nameValuePairs.add(new BasicNameValuePair("snowy_modifier", snowMod));
		nameValuePairs.add(new BasicNameValuePair("windy_modifier", windMod));
		nameValuePairs.add(new BasicNameValuePair("rainy_modifier", rainMod));
		nameValuePairs.add(new BasicNameValuePair("cloudy_modifier", cloudMod));

		nameValuePairs.add(new BasicNameValuePair("current_user_token", Preferences.getUserToken(ctx)));
		nameValuePairs.add(new BasicNameValuePair("secret_token", Preferences.getSecretToken(ctx)));

		
		final HttpParams params = httppost.getParams();
		HttpConnectionParams.setSoTimeout(params, Constants.DEFAULT_CONNECTION_TIMEOUT);
		httppost.setParams(params);
		
	
		try {

			UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			uefe.setContentEncoding("UTF-8");
			httppost.setEntity(uefe);

			// make request
			String responseString = httpClient.execute(httppost, new BasicResponseHandler());

			Utils.debugFunc("Report Weather response: " + responseString);

			requestWasSuccessful = true;

		} catch (IOException e) {
			e.printStackTrace();
			Utils.debugFunc("Was unable to report weather. Connection failure.");
		}
		return requestWasSuccessful;
	}
}
