package com.jallenia.weddar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.server.WeddarServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The device's part for tests and the start: a device id, a data connection, the server stand-in
 * with fresh data, and a signed-in user stored as the sign-in screen stores one.
 */
public final class TestDevice {

	private TestDevice() {
	}

	public static WeddarServer connect() {
		Context ctx = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
		WeddarServer server = WeddarServer.start();
		server.reset();
		return server;
	}

	public static WeddarServer.User signIn(WeddarServer server, String name) {
		Context ctx = RuntimeEnvironment.getApplication();
		WeddarServer.User user = server.signIn(name);
		Preferences.setIsLoggedIn(ctx, true);
		Preferences.setUserToken(ctx, user.token);
		Preferences.setSecretToken(ctx, user.secret);
		return user;
	}

	/** Runs the main looper until the condition holds, as the app's background work finishes. */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Gives a context made after connect() (an activity, a service) the device id and the data
	 * connection too: Robolectric keeps a TelephonyManager, with its own state, per context.
	 */
	public static <T extends Context> T sameDevice(T ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
		return ctx;
	}
}
