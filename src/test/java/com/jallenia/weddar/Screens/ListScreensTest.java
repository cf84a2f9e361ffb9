/*
 * Exercises the leaderboard, saved locations, reporters and requests lists against the test
 * server, with real tab classes shadowed in so that tab children are real activities. Each test
 * signs a user in on a fresh LocationAware, fills the server, opens a screen and waits for its
 * adapter. It then reads rows through rows() and checks taps, long-press deletes and the screens
 * started. Deletes are queued to WeddarService, which runService then runs.
 */
package com.jallenia.weddar.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.RealTabs;
import com.jallenia.weddar.TestDevice;
import com.jallenia.weddar.Utils.NetworkCall;
import com.jallenia.weddar.WeddarTestRunner;
import com.jallenia.weddar.server.WeddarServer;
import com.jallenia.weddar.workflow.LocationAware;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(WeddarTestRunner.class)
@Config(shadows = {RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealTabActivity.class,
		RealTabs.RealActivityGroup.class, RealTabs.NoSdkSandbox.class, RealTabs.ParentAwareActivity.class})
public class ListScreensTest {

	private WeddarServer server;
	private WeddarServer.User ana;

	@Before
	public void signIn() {
		// Clearing the singleton gives each test the dummy location and no fix. The requests test
		// relies on this before it sets a fix of its own.
		ReflectionHelpers.setStaticField(LocationAware.class, "instance", null);
		server = TestDevice.connect();
		ana = TestDevice.signIn(server, "Ana");
	}

	/** The texts that the list's rows show, in order. */
	private static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		// A missing adapter yields an empty list instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Builds each row fresh from the adapter, so the texts reflect its data rather than
			// what happens to be on screen.
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(textId);
			// A row without the requested text is a letter header, so its letter is taken and
			// headers keep their place in the list.
			texts.add(text != null ? text.getText().toString() : ((TextView) row.findViewById(R.id.tv_rh_letter)).getText().toString());
		}
		return texts;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent extras) {
		// The caller's intent gets the screen class set on it, so its extras arrive as the launch
		// intent.
		return Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	private static Intent nextScreen() {
		// Started activities are read from the application, which records starts from any
		// activity, including tab children.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void leaderboardListsUsersByPointsAndATapOpensTheProfile() {
		WeddarServer.User bob = server.signIn("Bob");
		// A single report from the second user gives that user points, which rank above the
		// signed-in user's zero.
		server.addReport(bob.token, 38.7, -9.1, 4, 0, 0, 0, 0, "Lisboa", "Lisboa");
		MainTabbedScreen tabs = Robolectric.buildActivity(MainTabbedScreen.class).setup().get();
		// Tab 3 hosts the leaderboard; the cast below fails if the tab order changes.
		tabs.getTabHost().setCurrentTab(3);
		LeaderboardScreen board = (LeaderboardScreen) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) board.findViewById(R.id.leaderboard_list);
		TestDevice.waitFor(() -> list.getAdapter() != null);

		assertEquals(List.of("Bob", "Ana"), rows(list, R.id.lb_tv_username));
		assertEquals(List.of("1", "2"), rows(list, R.id.lb_tv_position));
		assertEquals(List.of("10", "0"), rows(list, R.id.lb_tv_score));
		ImageView photo = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.lb_iv_photo);
		// The photo arrives after the rows, so wait for it separately.
		TestDevice.waitFor(() -> photo.getDrawable() != null);

		list.performItemClick(null, 0, 0);
		Intent profile = nextScreen();
		// Other screens may have been started first, so skip ahead to the profile screen.
		while (!profile.getComponent().getClassName().equals(ProfileSimpleDetailsScreen.class.getName())) {
			profile = nextScreen();
		}
		assertEquals(bob.token, profile.getStringExtra("EXTRA_USER_ID"));
	}

	@Test
	public void withWifiOnButNotConnectedAndNoMobileDataTheLeaderboardSaysThereIsNoConnection() {
		// The paused executor holds the screen's fetch until runAll, so the wifi state can be set
		// on the board's own service before the fetch runs.
		PausedExecutorService fetches = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(fetches);
		// With mobile data off and wifi still scanning, there is no connection even though wifi is
		// on.
		TestDevice.Telephony.dataState = TelephonyManager.DATA_DISCONNECTED;
		WifiInfo scanning = ShadowWifiInfo.newInstance();
		shadowOf(scanning).setSupplicantState(SupplicantState.SCANNING);
		MainTabbedScreen tabs = Robolectric.buildActivity(MainTabbedScreen.class).setup().get();
		tabs.getTabHost().setCurrentTab(3);
		Activity board = tabs.getLocalActivityManager().getCurrentActivity();
		shadowOf((WifiManager) board.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(scanning);
		ListView list = (ListView) board.findViewById(R.id.leaderboard_list);
		fetches.runAll();
		// Idling delivers the fetch's result to the main thread before the checks run.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(list.getAdapter());
		assertEquals(tabs.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationsListCurrentFirstReturnThePickAndDeleteOnLongPress() {
		// Called directly on the test thread so that both locations are on the server before the
		// screen loads.
		NetworkCall.addLocation(RuntimeEnvironment.getApplication(), new DefaultHttpClient(), "41.15", "-8.61", "Porto");
		NetworkCall.addLocation(RuntimeEnvironment.getApplication(), new DefaultHttpClient(), "48.85", "2.35", "Paris");
		// These extras give the current place's coordinates, which the list shows first under the
		// current-location label.
		LocationsScreen screen = open(LocationsScreen.class, new Intent()
				.putExtra("EXTRA_HAS_LOCATION_LATITUDE", 38.7).putExtra("EXTRA_HAS_LOCATION_LONGITUDE", -9.3));
		ListView list = (ListView) screen.findViewById(R.id.locations_ss_list);
		TestDevice.waitFor(() -> list.getAdapter() != null);
		assertEquals(List.of(screen.getString(R.string.current_location), "Porto", "Paris"), rows(list, R.id.tv_li_location_name));

		// Position 1 is Porto, and item 0 of the dialog is the delete choice.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The delete is queued to WeddarService; runService runs it, and the list then refreshes.
		TestDevice.runService();
		TestDevice.waitFor(() -> rows(list, R.id.tv_li_location_name).size() == 2);
		assertEquals("Paris", rows(list, R.id.tv_li_location_name).get(1));

		server.reset(); // the next refresh fails, and the list shown stays the one picked from
		// Position 1 is now Paris.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestDevice.waitFor(() -> screen.getString(R.string.error_no_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
		// Picking Paris finishes the screen with result code 1 and Paris's latitude.
		list.performItemClick(null, 1, 1);
		assertTrue(screen.isFinishing());
		assertEquals(1, shadowOf(screen).getResultCode());
		assertEquals(48.85, shadowOf(screen).getResultIntent().getDoubleExtra("EXTRA_HAS_LOCATION_LATITUDE", 0), 0);
	}

	@Test
	public void reportersAreSortedUnderLetterHeadersAndRemovedOnLongPress() {
		// With no reporters, the sad cloud shows instead of a list.
		ReportersScreen empty = open(ReportersScreen.class, new Intent());
		TestDevice.waitFor(() -> empty.findViewById(R.id.iv_rp_cloud_sad).getVisibility() == View.VISIBLE);

		for (String name : new String[] {"Bob", "Carla", "Bea", "Abel"}) {
			server.user(ana.token).reporters.add(server.signIn(name).token);
		}
		ReportersScreen screen = open(ReportersScreen.class, new Intent());
		ListView list = (ListView) screen.findViewById(R.id.reporters_list);
		TestDevice.waitFor(() -> list.getAdapter() != null);
		// Names are sorted alphabetically, with each group led by its letter row.
		assertEquals(List.of("A", "Abel", "B", "Bea", "Bob", "C", "Carla"), rows(list, R.id.tv_ri_username));
		assertEquals(View.GONE, screen.findViewById(R.id.iv_rp_cloud_sad).getVisibility());

		// Position 4 counts the header rows: A, Abel, B, Bea, then the second user's row.
		list.performItemClick(null, 4, 4);
		assertEquals(server.signIn("Bob").token, nextScreen().getStringExtra("EXTRA_USER_ID"));

		// Position 3 is Bea. After the delete six rows remain, and the B header stays over the
		// other B name.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestDevice.runService();
		TestDevice.waitFor(() -> rows(list, R.id.tv_ri_username).size() == 6);
		assertEquals(List.of("A", "Abel", "B", "Bob", "C", "Carla"), rows(list, R.id.tv_ri_username));
	}

	@Test
	public void requestsInTheBoxOpenTheFillScreenOnceThereIsAFix() {
		// The two corners span latitude 38 to 39 and longitude -10 to -9.
		Intent box = new Intent().putExtra("EXTRA_REQUEST_LOC1_LAT", 39.0).putExtra("EXTRA_REQUEST_LOC1_LON", -9.0)
				.putExtra("EXTRA_REQUEST_LOC2_LAT", 38.0).putExtra("EXTRA_REQUEST_LOC2_LON", -10.0);
		RequestsScreen none = open(RequestsScreen.class, box);
		TestDevice.waitFor(() -> none.findViewById(R.id.iv_rs_cloud_sad).getVisibility() == View.VISIBLE);

		WeddarServer.User bob = server.signIn("Bob");
		// Only this request lies inside the box. The Porto request is outside, and the plain
		// report is not a request, so a single row shows, labelled with the specific name.
		WeddarServer.Report request = server.addRequest(bob.token, 38.70, -9.30, "Lisboa", "Oeiras");
		server.addRequest(bob.token, 41.15, -8.61, "Porto", "Porto");
		server.addReport(bob.token, 38.72, -9.14, 5, 0, 0, 0, 0, "Lisboa", "Lisboa");
		RequestsScreen screen = open(RequestsScreen.class, box);
		ListView list = (ListView) screen.findViewById(R.id.requests_rs_list);
		TestDevice.waitFor(() -> list.getAdapter() != null);
		assertEquals(List.of("Oeiras"), rows(list, R.id.ri_tv_location_name));

		list.performItemClick(null, 0, 0);
		// Without a fix, the tap only shows the no-location toast.
		assertEquals(screen.getString(R.string.no_location_yet), ShadowToast.getTextOfLatestToast());

		Location fix = new Location("gps");
		fix.setLatitude(38.71);
		fix.setLongitude(-9.29);
		// The fix goes into the singleton that the screen reads.
		LocationAware.getInstance().newLocation(fix);
		list.performItemClick(null, 0, 0);
		Intent fill = nextScreen();
		assertEquals(ProfileSimpleDetailsScreen.class.getName(), fill.getComponent().getClassName());
		assertEquals(bob.token, fill.getStringExtra("EXTRA_IS_REQUEST_REQUESTOR"));
		assertEquals(request.keyId, fill.getIntExtra("EXTRA_IS_REQUEST_KEYID", 0));
		// The fill screen receives the fix as LOC2, together with the requester's token and the
		// request's key id.
		assertEquals(38.71, fill.getDoubleExtra("EXTRA_REQUEST_LOC2_LAT", 0), 0);
	}
}
