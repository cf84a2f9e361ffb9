/*
 * Exercises the Preferences settings screen and its static accessors. The first test ticks check
 * boxes on the screen and expects the static getters to see the change, which ties the screen's
 * keys to the keys the code reads, then checks the share preferences' linking intents and the
 * notifications button. The second test shows that tokens are stored encrypted, read back only
 * with the device id that stored them, and hidden once signed out.
 */
package com.jallenia.weddar.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.jallenia.weddar.Screens.MultiAccountLogin;
import com.jallenia.weddar.TestDevice;
import com.jallenia.weddar.WeddarTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(WeddarTestRunner.class)
public class PreferencesTest {

	@Test
	public void preferencesStoreUnderTheKeysTheAppReadsAndOpenNotifications() {
		Preferences screen = Robolectric.setupActivity(Preferences.class);

		((CheckBoxPreference) screen.findPreference("prefSlowNetworkMap")).setChecked(true);
		((CheckBoxPreference) screen.findPreference("prefAnonymous")).setChecked(true);
		assertTrue(Preferences.getShowNetworkMap(screen));
		assertTrue(Preferences.getShareAnnonymous(screen));

		String[] shares = {"prefShareToTwitter", "prefShareToFacebook"};
		String[] accounts = {"twitter", "facebook"};
		for (int i = 0; i < shares.length; i++) {
			Intent link = screen.findPreference(shares[i]).getIntent();
			assertEquals(MultiAccountLogin.class.getName(), link.getComponent().getClassName());
			assertEquals(accounts[i], link.getStringExtra("EXTRA_LOGIN_ACCOUNT_TYPE"));
		}

		Preference button = screen.findPreference("button");
		// The click listener is called directly and must start NotificationsScreen.
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(NotificationsScreen.class.getName(), opened.getComponent().getClassName());
		// Setting up the screen with the intent it was opened with fails the test if
		// NotificationsScreen can't start from it.
		Robolectric.buildActivity(NotificationsScreen.class, opened).setup();
	}

	@Test
	public void tokensAreStoredEncryptedAndOnlyThisDeviceGetsThemBack() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Set here because this test doesn't call connect(), and the static field may hold another
		// test's value.
		TestDevice.Telephony.deviceId = "356938035643809";
		Preferences.setIsLoggedIn(ctx, true);
		Preferences.setUserToken(ctx, "user-token-1");
		Preferences.setSecretToken(ctx, "secret-token-1");

		// The raw string under userToken must not contain the plain token.
		String stored = PreferenceManager.getDefaultSharedPreferences(ctx).getString("userToken", "");
		assertFalse(stored.contains("user-token-1"));
		assertEquals("user-token-1", Preferences.getUserToken(ctx));
		assertEquals("secret-token-1", Preferences.getSecretToken(ctx));

		// With another device id the getter must not give the stored token back.
		TestDevice.Telephony.deviceId = "490154203237518";
		assertNotEquals("user-token-1", Preferences.getUserToken(ctx));

		Preferences.setIsLoggedIn(ctx, false);
		// With the flag false the getter returns an empty string whatever is stored.
		assertEquals("", Preferences.getUserToken(ctx));
	}
}
