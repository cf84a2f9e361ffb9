/*
 * Gives tests one simulated phone and a signed-in user. connect() puts the Telephony shadow's
 * static device id and data state back to their defaults and starts and clears WeddarServer, so it
 * must run before anything reads the device. signIn() creates a user on the server and writes the
 * three Preferences a finished sign-in writes, while fetch(), runService() and waitFor() play the
 * browser, the system delivering a service intent, and the wait for background work.
 */
package com.jallenia.weddar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.server.WeddarServer;
import com.jallenia.weddar.workflow.WeddarService;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The device's part for tests and the start: a device id, a data connection, the server stand-in
 * with fresh data, and a signed-in user stored as the sign-in screen stores one.
 */
public final class TestDevice {

	private TestDevice() {
	}

	/**
	 * One phone: every context's TelephonyManager (a tab's own included) reports this device id and
	 * data state. Named in robolectric.properties.
	 */
	@Implements(TelephonyManager.class)
	public static class Telephony extends ShadowTelephonyManager {
		/**
		 * Static, so a value one test sets carries into the next until connect() sets it back;
		 * PreferencesTest changes it to check that tokens are bound to the device.
		 */
		public static String deviceId = "356938035643809";
		public static int dataState = TelephonyManager.DATA_CONNECTED;

		@Implementation
		protected String getDeviceId() {
			return deviceId;
		}

		@Implementation
		protected int getDataState() {
			return dataState;
		}
	}

	public static WeddarServer connect() {
		Telephony.deviceId = "356938035643809";
		Telephony.dataState = TelephonyManager.DATA_CONNECTED;
		WeddarServer server = WeddarServer.start();
		// The server lives once per JVM (see WeddarTestRunner), so reset() is what clears users
		// and reports left by earlier tests.
		server.reset();
		return server;
	}

	public static WeddarServer.User signIn(WeddarServer server, String name) {
		Context ctx = RuntimeEnvironment.getApplication();
		WeddarServer.User user = server.signIn(name);
		// The same three values a sign-in stores; per PreferencesTest the tokens are kept
		// encrypted and read back as an empty string while the flag is false.
		Preferences.setIsLoggedIn(ctx, true);
		Preferences.setUserToken(ctx, user.token);
		Preferences.setSecretToken(ctx, user.secret);
		return user;
	}

	/** The browser's part: the page at that address, from the stand-in (which serves plain HTTP). */
	public static String fetch(String url) throws Exception {
		// Only the scheme changes, so host, path and a query such as ?name=Ana0 reach the server
		// as given.
		try (InputStream in = new URL(url.replace("https://", "http://")).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Hands the service intent that a screen sent to WeddarService, as the system would. */
	public static void runService() {
		// Idles first so a startService the screen posted has happened before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	public static void runService(Intent sent) {
		// startCommand(0, 1) passes no flags and start id 1, running the intent like a single
		// system delivery.
		Robolectric.buildService(WeddarService.class, sent).create().startCommand(0, 1);
	}

	/** Runs the main looper until the condition holds, as the app's background work finishes. */
	public static void waitFor(BooleanSupplier condition) {
		// A 15-second wall-clock limit makes a condition that never holds fail the test instead of
		// hanging it.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The pause gives background threads time to run, which idling the main looper
				// does not do.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
