/*
 * Tests the simple and extended profile screens against the fake server, with Ana signed in on the
 * device and Bob as a second account. The open helper builds a screen from an intent of extras and
 * waits until its username view is filled, since profile data arrives from the server after setup.
 * The tests cover the extended profile's rank and counts, adding a reporter through the confirm
 * dialog and the service, saving a report's place, and the distance limit on filling a request.
 * Actions that go through the service are completed with TestDevice.runService and then awaited on
 * the server's state.
 */
package com.jallenia.weddar.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.TestDevice;
import com.jallenia.weddar.WeddarTestRunner;
import com.jallenia.weddar.server.WeddarServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(WeddarTestRunner.class)
public class ProfileScreensTest {

	private WeddarServer server;
	private WeddarServer.User ana, bob;

	@Before
	public void signIn() {
		server = TestDevice.connect();
		ana = TestDevice.signIn(server, "Ana");
		bob = server.signIn("Bob");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent extras) {
		// setClass changes the caller's intent in place, so an intent reused after a call already
		// names its screen.
		T shown = Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
		// A non-empty username means the load has finished; the username view id differs between
		// the two screens.
		TestDevice.waitFor(() -> !text(shown, screen == ProfileSimpleDetailsScreen.class ? R.id.tv_psd_username : R.id.tv_ped_username).isEmpty());
		return shown;
	}

	private static String nextScreen() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void extendedProfileShowsNameRankAndCountsAndOwnReportersRowOpensReporters() {
		// Fifty-one reports and one request give Bob the specialist rank; the test expects 510
		// points, ten per report.
		for (int i = 0; i < 51; i++) {
			server.addReport(bob.token, 38.7, -9.1, 3, 0, 0, 0, 0, "Lisboa", "Lisboa");
		}
		server.addRequest(bob.token, 41.1, -8.6, "Porto", "Porto");
		ProfileExtendedDetailsScreen bobs = open(ProfileExtendedDetailsScreen.class, new Intent().putExtra("EXTRA_USER_ID", bob.token));
		assertEquals("Bob", text(bobs, R.id.tv_ped_username));
		assertEquals(bobs.getString(R.string.ranking_specialist), text(bobs, R.id.tv_ped_rank));
		assertEquals("51", text(bobs, R.id.tv_ped_reports_value));
		assertEquals("510", text(bobs, R.id.tv_ped_points_value));
		assertEquals("1", text(bobs, R.id.tv_ped_requests_value));
		assertEquals("0", text(bobs, R.id.tv_ped_locations_value));
		// The reporters arrow is hidden on another user's profile.
		assertEquals(View.GONE, bobs.findViewById(R.id.iv_ped_reporters_arrow).getVisibility());

		// An intent with no user id opens the device user's own profile, where the reporters row
		// is shown and opens the reporters screen.
		ProfileExtendedDetailsScreen own = open(ProfileExtendedDetailsScreen.class, new Intent());
		assertEquals("Ana", text(own, R.id.tv_ped_username));
		assertEquals(own.getString(R.string.ranking_rookie), text(own, R.id.tv_ped_rank));
		assertEquals(View.VISIBLE, own.findViewById(R.id.iv_ped_reporters_arrow).getVisibility());
		own.findViewById(R.id.rl_ped_reporters).performClick();
		assertEquals(ReportersScreen.class.getName(), nextScreen());
	}

	@Test
	public void simpleProfileAddsAsReporterButNotOneselfNorAnAnonymousUser() {
		ProfileSimpleDetailsScreen bobs = open(ProfileSimpleDetailsScreen.class, new Intent().putExtra("EXTRA_USER_ID", bob.token));
		assertEquals("Bob", text(bobs, R.id.tv_psd_username));
		assertEquals(bobs.getString(R.string.ranking_rookie), text(bobs, R.id.tv_psd_rank));
		bobs.findViewById(R.id.btn_psd_add_as_reporter).performClick();
		// OK on the confirm dialog queues the service call; runService runs it, and the wait ends
		// once the server lists Bob among Ana's reporters.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.runService();
		TestDevice.waitFor(() -> server.user(ana.token).reporters.contains(bob.token));

		// Tapping the header opens the extended profile for the same user.
		bobs.findViewById(R.id.rl_psd_center_top).performClick();
		Intent header = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProfileExtendedDetailsScreen.class.getName(), header.getComponent().getClassName());
		assertEquals(bob.token, header.getStringExtra("EXTRA_USER_ID"));

		ProfileSimpleDetailsScreen own = open(ProfileSimpleDetailsScreen.class, new Intent().putExtra("EXTRA_USER_ID", ana.token));
		own.findViewById(R.id.btn_psd_add_as_reporter).performClick();
		// Adding oneself is refused with a toast.
		assertEquals(own.getString(R.string.error_cant_add_self), ShadowToast.getTextOfLatestToast());

		// With Bob's settingPrivacy set to 2, the add-as-reporter button must be hidden.
		server.user(bob.token).settingPrivacy = 2;
		ProfileSimpleDetailsScreen anonymous = open(ProfileSimpleDetailsScreen.class, new Intent().putExtra("EXTRA_USER_ID", bob.token));
		assertEquals(View.GONE, anonymous.findViewById(R.id.btn_psd_add_as_reporter).getVisibility());
	}

	@Test
	public void simpleProfileSavesTheReportsLocation() {
		// The has-location extras give the profile a place, which the add-to-locations button
		// saves to Ana's locations.
		ProfileSimpleDetailsScreen bobs = open(ProfileSimpleDetailsScreen.class, new Intent().putExtra("EXTRA_USER_ID", bob.token)
				.putExtra("EXTRA_HAS_LOCATION", true).putExtra("EXTRA_HAS_LOCATION_LATITUDE", 41.15)
				.putExtra("EXTRA_HAS_LOCATION_LONGITUDE", -8.61).putExtra("EXTRA_HAS_LOCATION_NAME", "Porto"));
		bobs.findViewById(R.id.btn_psd_add_to_locations).performClick();
		TestDevice.runService();
		TestDevice.waitFor(() -> server.user(ana.token).locations.size() == 1);
		WeddarServer.SavedLocation saved = server.user(ana.token).locations.get(0);
		assertEquals("Porto", saved.name);
		assertEquals(41.15, saved.latitude, 1e-9);
	}

	@Test
	public void aRequestCanBeFilledWithin5000MetresOnly() {
		// The two corners share a longitude, so only latitude separates them: 38.70 to 38.72 is
		// 0.02 degrees, about 2.2 km, inside 5000 m.
		Intent request = new Intent().putExtra("EXTRA_IS_REQUEST", true).putExtra("EXTRA_IS_REQUEST_REQUESTOR", bob.token)
				.putExtra("EXTRA_IS_REQUEST_KEYID", 7)
				.putExtra("EXTRA_REQUEST_LOC1_LAT", 38.70).putExtra("EXTRA_REQUEST_LOC1_LON", -9.30)
				.putExtra("EXTRA_REQUEST_LOC2_LAT", 38.72).putExtra("EXTRA_REQUEST_LOC2_LON", -9.30);
		ProfileSimpleDetailsScreen near = open(ProfileSimpleDetailsScreen.class, request);
		near.findViewById(R.id.btn_psd_add_to_locations).performClick();
		Intent fill = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ReportScreen.class.getName(), fill.getComponent().getClassName());
		assertEquals(7, fill.getIntExtra("EXTRA_IS_REQUEST_KEYID", 0));
		assertEquals(38.70, fill.getDoubleExtra("EXTRA_REQUEST_LOC1_LAT", 0), 0);

		// Moving LOC2 to 38.75 makes the gap 0.05 degrees, about 5.6 km, so filling is refused
		// with a toast.
		ProfileSimpleDetailsScreen far = open(ProfileSimpleDetailsScreen.class, request.putExtra("EXTRA_REQUEST_LOC2_LAT", 38.75));
		far.findViewById(R.id.btn_psd_add_to_locations).performClick();
		assertEquals(far.getString(R.string.too_far_to_fill_request), ShadowToast.getTextOfLatestToast());
		// A null next activity shows the refused fill opened nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
