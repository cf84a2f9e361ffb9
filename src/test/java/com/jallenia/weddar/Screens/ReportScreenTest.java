/*
 * Tests the report tab and its link back to the map, reusing the map test's helpers with this
 * test's own paused executor, so fetches and timers move only when the test lets them. A device
 * fix comes from opening the map through the main tabs, since without one the report screen
 * refuses to send. Sending goes through the service intent to the fake server, after which the
 * main tabs get a return-to-map intent and the map shows the new cloud at once. Other tests cover
 * answering a request, the ten-minute update toast, and the tabs removing their location
 * observers.
 */
package com.jallenia.weddar.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.RealTabs;
import com.jallenia.weddar.TestDevice;
import com.jallenia.weddar.WeddarTestRunner;
import com.jallenia.weddar.server.WeddarServer;
import com.jallenia.weddar.workflow.LocationAware;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(WeddarTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealTabActivity.class,
		RealTabs.RealActivityGroup.class, RealTabs.NoSdkSandbox.class, RealTabs.ParentAwareActivity.class})
public class ReportScreenTest {

	// The test expects this point to resolve to the names Oeiras and Lisboa.
	private static final double[] OEIRAS = {38.6971, -9.3094};

	private final Application app = RuntimeEnvironment.getApplication();
	private final PausedExecutorService fetches = new PausedExecutorService();
	private WeddarServer server;
	private WeddarServer.User ana;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(LocationAware.class, "instance", null);
		ShadowPausedAsyncTask.overrideExecutor(fetches);
		server = TestDevice.connect();
		ana = TestDevice.signIn(server, "Ana");
	}

	/** The main tabs run, with the map in front and the device at that point. */
	private MapScreen deviceAt(double[] fix) {
		return MapScreenTest.openMap(Robolectric.buildActivity(MainTabbedScreen.class).setup().get(), fix, fetches);
	}

	@Test
	public void modifiersCycleZeroToThreeWithTheirIconsAndWithoutAFixNothingIsSent() {
		// Built alone, the report screen has no location fix, which the send attempt at the end
		// relies on.
		ReportScreen screen = Robolectric.setupActivity(ReportScreen.class);
		int[] views = {R.id.tv_rs_cloudyamount, R.id.tv_rs_rainyamount, R.id.tv_rs_windyamount, R.id.tv_rs_snowyamount};
		int[][] icons = {
				{R.drawable.map_cloudy_0, R.drawable.map_cloudy_1, R.drawable.map_cloudy_2, R.drawable.map_cloudy_3},
				{R.drawable.map_rainy_0, R.drawable.map_rainy_1, R.drawable.map_rainy_2, R.drawable.map_rainy_3},
				{R.drawable.map_windy_0, R.drawable.map_windy_1, R.drawable.map_windy_2, R.drawable.map_windy_3},
				{R.drawable.map_snowy_0, R.drawable.map_snowy_1, R.drawable.map_snowy_2, R.drawable.map_snowy_3}};
		for (int m = 0; m < 4; m++) {
			TextView modifier = (TextView) screen.findViewById(views[m]);
			// Each tap moves a modifier up by one from 0, so taps % 4 wraps the fourth tap back to
			// the level 0 icon.
			for (int taps = 1; taps <= 4; taps++) {
				modifier.performClick();
				// Index 1 of the compound drawables is the top one, where the modifier's icon
				// sits.
				assertEquals(icons[m][taps % 4], shadowOf(modifier.getCompoundDrawables()[1]).getCreatedFromResId());
			}
		}

		screen.findViewById(R.id.tv_rs_perfect).performClick();
		assertEquals(screen.getString(R.string.no_location_yet), ShadowToast.getTextOfLatestToast());
		// Without a fix, only the toast appears and no service is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aConditionSendsTheReportWithThePlaceNamesAndTheMapShowsItsCloudAtOnce() throws Exception {
		server.addReport(server.signIn("Bo").token, MapScreenTest.PARIS[0], MapScreenTest.PARIS[1], 5, 0, 0, 0, 0, "Île-de-France", "Paris");
		ActivityController<MainTabbedScreen> main = Robolectric.buildActivity(MainTabbedScreen.class).setup();
		MapScreen map = MapScreenTest.openMap(main.get(), OEIRAS, fetches);
		// Tab 1 holds the report screen.
		main.get().getTabHost().setCurrentTab(1);
		Activity screen = main.get().getLocalActivityManager().getCurrentActivity();
		// The place names are resolved in the background, so the test waits for them before
		// reporting, or the report would lack them.
		TestDevice.waitFor(() -> LocationAware.getInstance().getSpecificLocationName().equals("Oeiras"));
		// Two taps set rain to 2 and the single tap below sets cloud to 1, which the stored report
		// must show.
		screen.findViewById(R.id.tv_rs_rainyamount).performClick();
		screen.findViewById(R.id.tv_rs_rainyamount).performClick();
		screen.findViewById(R.id.tv_rs_cloudyamount).performClick();
		screen.findViewById(R.id.tv_rs_perfect).performClick();

		Intent sent = shadowOf(app).getNextStartedService();
		assertTrue(sent.getBooleanExtra("EXTRA_WS_MAKE_REPORT", false));
		TestDevice.runService(sent);
		TestDevice.waitFor(() -> server.reports().size() == 2);
		WeddarServer.Report stored = server.reports().get(1);
		assertEquals(ana.token, stored.token);
		// The perfect button stores condition 3.
		assertEquals(3, stored.condition);
		assertEquals(2, stored.rainy);
		assertEquals(1, stored.cloudy);
		assertEquals(OEIRAS[0], stored.latitude, 0);
		assertEquals("Lisboa", stored.locationName);
		assertEquals("Oeiras, Lisboa", stored.locationNameSpecific);

		// After sending, the report screen starts the main tabs with the return-to-map extra.
		Intent back = shadowOf(app).getNextStartedActivity();
		assertTrue(back.getBooleanExtra("EXTRA_RETURN_TO_MAPTAB", false));
		// single top: the intent reaches the running tabs' onNewIntent, as newIntent does here
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager()
				.getActivityInfo(new ComponentName(app, MainTabbedScreen.class), 0).launchMode);
		main.newIntent(back);
		assertSame(map, main.get().getLocalActivityManager().getCurrentActivity());
		// The new cloud is drawn at once, without waiting for the next refresh.
		assertEquals(3, map.mapView.getOverlays().size()); // the user's dot, Paris and the new report
		Point here = MapScreenTest.at(map.mapView, OEIRAS);
		assertEquals(MapScreenTest.colour(map, R.drawable.map_perfect), MapScreenTest.pixel(map.mapView, here.x, here.y - 15));
	}

	@Test
	public void answeringARequestReportsAtItsPointWithItsKeyAndClosesIt() {
		// The request is at Sintra, and the device is placed a short distance from it.
		WeddarServer.Report request = server.addRequest(server.signIn("Bo").token, 38.8029, -9.3817, "Lisboa", "Sintra");
		deviceAt(new double[] {38.79, -9.37});
		Intent answer = new Intent(app, ReportScreen.class).putExtra("EXTRA_IS_REQUEST", true)
				.putExtra("EXTRA_IS_REQUEST_KEYID", request.keyId)
				.putExtra("EXTRA_REQUEST_LOC1_LAT", request.latitude).putExtra("EXTRA_REQUEST_LOC1_LON", request.longitude);
		// The cold button answers the request, and the test expects it stored as condition 8.
		Robolectric.buildActivity(ReportScreen.class, answer).setup().get().findViewById(R.id.tv_rs_cold).performClick();

		Intent sent = shadowOf(app).getNextStartedService();
		// The service intent carries the request key as a string, though the screen received it as
		// an int.
		assertEquals(Integer.toString(request.keyId), sent.getStringExtra("EXTRA_IS_REQUEST_KEYID"));
		TestDevice.runService(sent);
		TestDevice.waitFor(() -> server.reports().size() == 2);
		WeddarServer.Report report = server.reports().get(1);
		assertEquals(8, report.condition);
		// The report is stored at the request's point, not at the device's fix.
		assertEquals(request.latitude, report.latitude, 0);
		assertEquals(request.longitude, report.longitude, 0);
		// Answering closes the original request on the server.
		assertFalse(server.reports().get(0).open);
	}

	@Test
	public void onlyAReportMoreThanTenMinutesAfterThePreviousOneSaysItUpdatedIt() {
		deviceAt(OEIRAS);
		ReportScreen screen = Robolectric.setupActivity(ReportScreen.class);
		screen.findViewById(R.id.tv_rs_good).performClick();
		// Setting lastReport to nine minutes ago puts the next report under ten minutes, so no
		// toast appears.
		ReflectionHelpers.setField(screen, "lastReport", new Date(System.currentTimeMillis() - 9 * 60000));
		screen.findViewById(R.id.tv_rs_good).performClick();
		assertNull(ShadowToast.getLatestToast());

		// Eleven minutes ago is past ten, so the next report shows the updated-previous-report
		// toast.
		ReflectionHelpers.setField(screen, "lastReport", new Date(System.currentTimeMillis() - 11 * 60000));
		screen.findViewById(R.id.tv_rs_good).performClick();
		assertEquals(screen.getString(R.string.previous_report_updated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMapAndReportTabsStopObservingTheLocationWhenDestroyed() {
		ActivityController<MainTabbedScreen> tabs = Robolectric.buildActivity(MainTabbedScreen.class).setup();
		tabs.get().getTabHost().setCurrentTab(1);
		// After the report tab has been shown, both the map and the report screen observe
		// LocationAware.
		assertEquals(2, LocationAware.getInstance().countObservers());
		// Destroying the main tabs must remove both observers.
		tabs.pause().stop().destroy();
		assertEquals(0, LocationAware.getInstance().countObservers());
	}
}
