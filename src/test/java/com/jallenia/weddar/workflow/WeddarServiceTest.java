/*
 * Feeds WeddarService one intent per action a screen sends and checks WeddarServer's data after
 * each, calling onHandleIntent on a freshly created service so the work runs on the test thread
 * and is done on return. Ana is the signed-in user on the device, and Bob exists only on the
 * server so that his token can be added as a reporter. The steps build on each other: the request
 * made in the third step is the one the fourth answers.
 */
package com.jallenia.weddar.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jallenia.weddar.TestDevice;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.WeddarTestRunner;
import com.jallenia.weddar.server.WeddarServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(WeddarTestRunner.class)
public class WeddarServiceTest {

	private static void handle(Intent intent) {
		// A new service per intent, so only Preferences and the server carry state from one call
		// to the next.
		Robolectric.buildService(WeddarService.class).create().get().onHandleIntent(intent);
	}

	private static Intent report(String condition) {
		// Every value is a String extra; only the condition changes between the reports below.
		return new Intent().putExtra("EXTRA_WS_MAKE_REPORT", true).putExtra("EXTRA_WS_REPORT_CONDITION", condition)
				.putExtra("EXTRA_WS_REPORT_SNOW_MOD", "0").putExtra("EXTRA_WS_REPORT_RAIN_MOD", "2")
				.putExtra("EXTRA_WS_REPORT_WIND_MOD", "1").putExtra("EXTRA_WS_REPORT_CLOUD_MOD", "3")
				.putExtra("EXTRA_WS_REPORT_LATITUDE", "38.7").putExtra("EXTRA_WS_REPORT_LONGITUDE", "-9.3")
				.putExtra("EXTRA_WS_REPORT_LOCATION_NAME", "Lisboa").putExtra("EXTRA_WS_REPORT_LOCATION_NAME_SPECIFIC", "Oeiras");
	}

	@Test
	public void eachActionThatAScreenSendsChangesTheServersData() {
		WeddarServer server = TestDevice.connect();
		WeddarServer.User ana = TestDevice.signIn(server, "Ana");
		WeddarServer.User bob = server.signIn("Bob");

		Preferences.setShareAnnonymous(RuntimeEnvironment.getApplication(), true);
		handle(new Intent().putExtra("EXTRA_WS_SYNC_REMOTE_PREFS", true));
		// Syncing with anonymous sharing on must leave settingPrivacy at 2 for Ana on the server.
		assertEquals(2, ana.settingPrivacy);

		handle(report("5"));
		WeddarServer.Report made = server.reports().get(0);
		assertEquals(5, made.condition);
		assertEquals(2, made.rainy);
		assertEquals(3, made.cloudy);
		// The server keeps the specific and general names joined as "Oeiras, Lisboa".
		assertEquals("Oeiras, Lisboa", made.locationNameSpecific);
		// A plain report earns Ana 10 points.
		assertEquals(10, ana.points);

		handle(new Intent().putExtra("EXTRA_MAKE_REQUEST", true).putExtra("EXTRA_MAKE_REQUEST_LATITUDE", "41.15")
				.putExtra("EXTRA_MAKE_REQUEST_LONGITUDE", "-8.61").putExtra("EXTRA_MAKE_REQUEST_LOCATION_NAME", "Porto")
				.putExtra("EXTRA_MAKE_REQUEST_LOCATION_NAME_SPECIFIC", "Porto"));
		WeddarServer.Report request = server.reports().get(1);
		assertTrue(request.isRequest() && request.open);

		// Answers the open request by its keyId, sent as a string; this closes it and raises Ana
		// from 10 to 30, 20 more than the plain report gave.
		handle(report("2").putExtra("EXTRA_IS_REQUEST", true).putExtra("EXTRA_IS_REQUEST_KEYID", Integer.toString(request.keyId)));
		assertFalse(request.open);
		assertEquals(30, ana.points);

		handle(new Intent().putExtra("EXTRA_WS_ADD_LOCATION", true).putExtra("EXTRA_WS_ADD_LOCATION_LAT", "41.15")
				.putExtra("EXTRA_WS_ADD_LOCATION_LON", "-8.61").putExtra("EXTRA_WS_ADD_LOCATION_NAME", "Porto"));
		assertEquals("Porto", ana.locations.get(0).name);
		// Removal uses the keyId the server gave the location, read back from Ana's list.
		handle(new Intent().putExtra("EXTRA_WS_REMOVE_LOCATION", true)
				.putExtra("EXTRA_WS_REMOVE_LOCATION_KEYID", ana.locations.get(0).keyId));
		assertTrue(ana.locations.isEmpty());

		handle(new Intent().putExtra("EXTRA_WS_ADD_FRIEND", true).putExtra("EXTRA_WS_ADD_FRIEND_VALUE", bob.token));
		assertTrue(ana.reporters.contains(bob.token));
		handle(new Intent().putExtra("EXTRA_WS_REMOVE_FRIEND", true).putExtra("EXTRA_WS_REMOVE_FRIEND_TOKEN", bob.token));
		assertTrue(ana.reporters.isEmpty());
	}
}
