/*
 * Runs the main tabbed activity under Robolectric with the real tab shadows, so switching tabs
 * really creates each embedded screen in the local activity manager. Each test starts from a
 * cleared LocationAware singleton and a device signed in as Ana, then builds the activity and
 * checks what it starts: the sync service, the map centred on a simulated fix, the four tabs, the
 * two menu items, and the jump back to the map tab on a new intent. The second test loops over two
 * provider states and checks that ticking the reminder box clears the Preferences flag, so a later
 * launch shows no dialog.
 */
package com.jallenia.weddar.Screens;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.RealTabs;
import com.jallenia.weddar.TestDevice;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.WeddarTestRunner;
import com.jallenia.weddar.workflow.LocationAware;
import com.jallenia.weddar.workflow.WeddarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(WeddarTestRunner.class)
@Config(shadows = {RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealTabActivity.class,
		RealTabs.RealActivityGroup.class, RealTabs.NoSdkSandbox.class, RealTabs.ParentAwareActivity.class})
public class MainTabbedScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private LocationManager locations;

	@Before
	public void setUp() {
		// LocationAware keeps a static instance that tests read directly, so it is cleared here to
		// stop a fix or observers from an earlier test leaking into this one.
		ReflectionHelpers.setStaticField(LocationAware.class, "instance", null);
		// TestDevice.connect gives the fake server, and signing in Ana gives the device an
		// account, which the screens need before they can start.
		TestDevice.signIn(TestDevice.connect(), "Ana");
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void fourTabsMenuFixesPrivacySyncAndBackToTheMapTab() {
		// With GPS on, no provider-disabled dialog should appear, and the null latest-dialog check
		// below relies on that.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<MainTabbedScreen> controller = Robolectric.buildActivity(MainTabbedScreen.class).setup();
		MainTabbedScreen main = controller.get();
		assertNull(ShadowDialog.getLatestDialog());
		// setup alone must already have started WeddarService with the remote-prefs sync flag;
		// getNextStartedService takes that intent off the queue.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(WeddarService.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra("EXTRA_WS_SYNC_REMOTE_PREFS", false));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(MapScreenTest.PARIS[0]);
		fix.setLongitude(MapScreenTest.PARIS[1]);
		shadowOf(locations).simulateLocation(fix);
		// Idling the main looper delivers the simulated fix to the listeners and lets the map
		// recentre before the asserts read it.
		shadowOf(getMainLooper()).idle();
		assertEquals(MapScreenTest.PARIS[0], LocationAware.getInstance().getLocation().getLatitude(), 0);
		assertEquals(MapScreenTest.PARIS[1], LocationAware.getInstance().getLocation().getLongitude(), 0);
		MapScreen map = (MapScreen) main.getLocalActivityManager().getCurrentActivity();
		// The centre is read back through the pixel projection with microdegree rounding, so it is
		// compared within 0.2 degrees rather than exactly.
		assertEquals(MapScreenTest.PARIS[0], MapScreenTest.centre(map.mapView)[0], 0.2);
		assertEquals(MapScreenTest.PARIS[1], MapScreenTest.centre(map.mapView)[1], 0.2);

		// The three arrays run in parallel by tab index: tab i must host screens[i] and show
		// labels[i] and icons[i].
		Class<?>[] screens = {MapScreen.class, ReportScreen.class, ProfileExtendedDetailsScreen.class, LeaderboardScreen.class};
		int[] labels = {R.string.mts_check, R.string.mts_report, R.string.mts_profile, R.string.mts_leaderboard};
		int[] icons = {R.drawable.tabbar_check, R.drawable.tabbar_report, R.drawable.tabbar_profile, R.drawable.tabbar_leaderboard};
		TabHost tabs = main.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < 4; i++) {
			// Selecting the tab is what creates its activity, so the class check reads whatever
			// setCurrentTab just put in front.
			tabs.setCurrentTab(i);
			assertEquals(screens[i], main.getLocalActivityManager().getCurrentActivity().getClass());
			View tab = tabs.getTabWidget().getChildTabViewAt(i);
			assertEquals(main.getString(labels[i]), ((TextView) tab.findViewById(R.id.tabsText)).getText().toString());
			// getCreatedFromResId compares the resource the icon was loaded from, not its pixels.
			assertEquals(icons[i], shadowOf(((ImageView) tab.findViewById(R.id.tabsImage)).getDrawable()).getCreatedFromResId());
		}

		// RoboMenu lets the options menu be built and its items selected with no action bar; item
		// 0 must open Preferences and item 1 EditProfileActivity.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		Class<?>[] opened = {Preferences.class, EditProfileActivity.class};
		for (int i = 0; i < 2; i++) {
			main.onOptionsItemSelected(menu.getItem(i));
			assertEquals(opened[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}

		// The loop left the leaderboard tab in front, so the return-to-map extra must switch back
		// to tab 0, and assertSame shows the first MapScreen is reused, not recreated.
		controller.newIntent(new Intent(main, MainTabbedScreen.class).putExtra("EXTRA_RETURN_TO_MAPTAB", true));
		assertEquals(0, tabs.getCurrentTab());
		assertSame(map, main.getLocalActivityManager().getCurrentActivity());
	}

	@Test
	public void gpsOffAndAllLocationOffDialogsRememberDoNotRemindMe() {
		// Each row holds a dialog title, its reminder checkbox id and its dismiss button id; row 0
		// is GPS off with the network on, row 1 is every provider off.
		int[][] dialogs = {
				{R.string.mts_gps_provider_disabled_title, R.id.cb_gpsdisabled_reminder, R.id.btn_gpsdisabled_dismiss},
				{R.string.mts_location_provider_disabled_title, R.id.cb_locationdisabled_reminder, R.id.btn_locationdisabled_dismiss}};
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		for (int i = 0; i < 2; i++) {
			// i == 0 turns the network provider on, so the first pass gets the GPS-only dialog and
			// the second the all-location dialog.
			shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, i == 0);
			// The flag is set again on each pass because the previous pass cleared it.
			Preferences.setMustShowGPSalert(app, true);
			Robolectric.buildActivity(MainTabbedScreen.class).setup();
			Dialog shown = ShadowDialog.getLatestDialog();
			assertTrue(shown.isShowing());
			assertEquals(app.getString(dialogs[i][0]), shadowOf(shown).getTitle().toString());
			((CheckBox) shown.findViewById(dialogs[i][1])).setChecked(true);
			shown.findViewById(dialogs[i][2]).performClick();
			assertFalse(shown.isShowing());
			// Ticking the checkbox before dismissing must have cleared the flag.
			assertFalse(Preferences.getMustShowGPSalert(app));

			// With the flag cleared, a fresh launch shows no new dialog, so the latest dialog is
			// still the one dismissed above.
			Robolectric.buildActivity(MainTabbedScreen.class).setup();
			assertSame(shown, ShadowDialog.getLatestDialog());
		}
	}
}
