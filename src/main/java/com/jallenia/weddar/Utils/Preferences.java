/*
 * Hosts the settings screen and a set of static accessors over the app's default
 * SharedPreferences. The activity inflates the preference XML and wires the preference keyed
 * "button" to open NotificationsScreen. Each static getter or setter reads or writes one boolean
 * key, and every write is committed at once, so other screens share state only through these keys.
 * The "isLoggedIn" flag gates the two token getters: while it is false they return an empty string
 * without touching storage. Tokens are stored encrypted with SimpleCrypto under a password made
 * from a fixed prefix plus the device id, and a failed encryption clears the login flag.
 */
package com.jallenia.weddar.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.jallenia.weddar.R;

/**
 * 
 * 	The class Preferences sets up/gets preference settings for the application.
 *
 */
public class Preferences extends PreferenceActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Utils.getApplicationTitle returns an empty string when the package lookup fails, so the
        // title can then begin with " - ".
        this.setTitle(Utils.getApplicationTitle(Preferences.this) + " - " + getString(R.string.preferences));
        
        // Must run before findPreference, because the "button" preference exists only after the
        // XML is inflated; otherwise findPreference returns null and the next call throws.
        addPreferencesFromResource(R.xml.preferences);
        
        Preference button = findPreference("button");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {           
          @Override
          public boolean onPreferenceClick(Preference preference) {
              Intent intentOpenNotifications = new Intent(Preferences.this, NotificationsScreen.class);          		
          	  Preferences.this.startActivity(intentOpenNotifications);
              // Returning true marks the click as handled.
              return true;
          }
      });
        
        
    }
	
    
    /**
     * Defaults to true when the key has never been written, so a fresh install counts as a first
     * login until setIsFirstLogin(ctx, false) is called.
     */
    public static boolean getIsFirstLogin(Context ctx) {
    	
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
    	return prefs.getBoolean("prefIsFirstLogin", true);
    }
    
    public static void setIsFirstLogin(Context ctx, boolean state) {
    	
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("prefIsFirstLogin", state);
        // commit writes synchronously; its success result is ignored here and in every setter
        // below.
        edit.commit();
    }
    
    /**
     * Also defaults to true, so the alert counts as due until it is explicitly turned off.
     */
    public static boolean getMustShowGPSalert(Context ctx) {
    	
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
    	return prefs.getBoolean("prefMustShowGPSalert", true);
    }
    
    public static void setMustShowGPSalert(Context ctx, boolean state) {
    	
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("prefMustShowGPSalert", state);
        edit.commit();
    }
    
    /**
     * The three per-service login getters default to false and are separate keys, independent of
     * the general "isLoggedIn" flag read by getIsLoggedIn.
     */
    public static boolean getIsLoogedInFacebook(Context ctx) {
    	
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
    	return prefs.getBoolean("prefLoggedInFacebook", false);
    }	
    
    public static boolean getIsLoogedInTwitter(Context ctx) {
    	
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
    	return prefs.getBoolean("prefLoggedInTwitter", false);
    }

    public static boolean getIsLoogedInWeddarAccount(Context ctx) {
    	
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
    	return prefs.getBoolean("prefLoggedInWeddarAccount", false);
    }
    
    public static void setIsLoogedInFacebook(Context ctx, boolean state) {

    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("prefLoggedInFacebook", state);
        edit.commit();
    }
    
    public static void setIsLoogedInTwitter(Context ctx, boolean state) {

    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("prefLoggedInTwitter", state);
        edit.commit();
    }
    
    public static void setIsLoogedInWeddarAccount(Context ctx, boolean state) {

    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("prefLoggedInWeddarAccount", state);
        edit.commit();
    }
    
    public static boolean getShareToTwitter(Context ctx) {
    	
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
    	return prefs.getBoolean("prefShareToTwitter", false);
    }
	
    public static boolean getShareToFacebook(Context ctx) {
    	
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
    	return prefs.getBoolean("prefShareToFacebook", false);
    }
    
	public static boolean getShareAnnonymous(Context ctx) {
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	return prefs.getBoolean("prefAnonymous", false);
    }
    
	/**
	 * Reads the key "prefSlowNetworkMap", the same key that setShowNetworkMap writes.
	 */
	public static boolean getShowNetworkMap(Context ctx) {
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	return prefs.getBoolean("prefSlowNetworkMap", false);
    }
    
	/**
	 * Gates getUserToken and getSecretToken; setUserToken and setSecretToken set it to false when
	 * encryption fails.
	 */
	public static boolean getIsLoggedIn(Context ctx) {
    	
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	return prefs.getBoolean("isLoggedIn", false);
    }
    
	
	/**
	 * Returns "" in three cases: when not logged in, when decryption throws, or when the stored
	 * value decrypts to empty. Callers cannot tell these cases apart.
	 */
	public static String getUserToken(Context ctx) {
		
		String userToken = "";
		
		if(!getIsLoggedIn(ctx)) {
			return userToken;
		}
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
        TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Builds the password exactly as setUserToken does, from the same prefix and device id, so
        // decryption uses the same password as encryption.
        String uid = "weddarRules" + tManager.getDeviceId();
		
    	try {
    		userToken = SimpleCrypto
			.decrypt(uid,
			prefs.getString("userToken","")
			);
    	}catch(Exception e){
    		// Any exception leaves userToken at its initial "".
    		Utils.debugFunc("[getUToken] Encryption failure");
    	}
		return userToken;
		
	}

	/**
	 * Mirrors getUserToken for the "secretToken" key, with the same login gate and the same
	 * fallback to "".
	 */
	public static String getSecretToken(Context ctx) {
		
		String secretToken = "";
		
		
		if(!getIsLoggedIn(ctx)) {
			return secretToken;
		}
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
        TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String uid = "weddarRules" + tManager.getDeviceId();
        
        
    	try {
    		secretToken = SimpleCrypto
			.decrypt(uid,
			prefs.getString("secretToken","")
			);		
    	}catch(Exception e){
    		Utils.debugFunc("[getSToken] Encryption failure");
    	}
		return secretToken;
	}
	
	public static void setShowNetworkMap(Context ctx, boolean state) {
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("prefSlowNetworkMap", state);
        edit.commit();
    }
	
	public static void setShareAnnonymous(Context ctx, boolean state) {
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("prefAnonymous", state);
        edit.commit();
    }
    
	public static void setShareToFacebook(Context ctx, boolean state) {
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("prefShareToFacebook", state);
        edit.commit();
    }
	
	public static void setShareToTwitter(Context ctx, boolean state) {
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("prefShareToTwitter", state);
        edit.commit();
    }    
    
    
	public static void setIsLoggedIn(Context ctx, boolean state) {
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("isLoggedIn", state);
        edit.commit();
    }
    
	
	/**
	 * Encrypts the token and stores it under "userToken". If encryption throws, nothing is written
	 * and the login flag is cleared, so getUserToken returns "" from then on.
	 */
	public static void setUserToken(Context ctx, String userToken) {
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        
        // The encryption password is derived from the device id
        TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String uid = "weddarRules" + tManager.getDeviceId();

    	try {
    		edit.putString("userToken", 
    		SimpleCrypto
			.encrypt(uid,userToken)
			);
            // The commit sits inside the try, so a failed encryption leaves any previously stored
            // value untouched.
            edit.commit();
    	}catch(Exception e){
    		Utils.debugFunc("[setUToken] Encryption failure");
     		Preferences.setIsLoggedIn(ctx, false);
    	}
    }
	
	/**
	 * Same flow as setUserToken for the "secretToken" key, including clearing the login flag on
	 * failure.
	 */
	public static void setSecretToken(Context ctx, String secretToken) {
		
    	SharedPreferences prefs =
    		PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        
        // The encryption password is derived from the device id
        TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String uid = "weddarRules" + tManager.getDeviceId();
        
    	try {
    		edit.putString("secretToken", 
    		SimpleCrypto
			.encrypt(uid,secretToken)
			);
            edit.commit();
    	}catch(Exception e){
    		Utils.debugFunc("[setSToken] Encryption failure");
     		Preferences.setIsLoggedIn(ctx, false);
    	}    	    	
    }
    
}
