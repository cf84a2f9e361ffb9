/*
 * Tests the map tab with native graphics, so overlays are really drawn and their colours can be
 * read back from pixels. AsyncTask work goes to a paused executor, so the map's server fetches run
 * only when settle runs them, while its timers advance on the main looper. Reports and requests
 * are put on the fake server under a second account, Bo. The static helpers (openMap, settle, at,
 * centre, pixel, colour, tap) are also used by the main-tabs and report-screen tests, which pass
 * in their own executor.
 */
package com.jallenia.weddar.Screens;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jallenia.weddar.R;
import com.jallenia.weddar.RealTabs;
import com.jallenia.weddar.TestDevice;
import com.jallenia.weddar.Utils.ReportItem;
import com.jallenia.weddar.WeddarTestRunner;
import com.jallenia.weddar.server.WeddarServer;
import com.jallenia.weddar.workflow.LocationAware;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(WeddarTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealTabActivity.class,
		RealTabs.RealActivityGroup.class, RealTabs.NoSdkSandbox.class, RealTabs.ParentAwareActivity.class})
public class MapScreenTest {

	// Each place is a {latitude, longitude} pair in degrees.
	public static final double[] LISBOA = {38.7223, -9.1393}, PARIS = {48.8566, 2.3522}, ROME = {41.9028, 12.4964},
			MADRID = {40.4168, -3.7038}, NEW_YORK = {40.7128, -74.0060};

	private final Application app = RuntimeEnvironment.getApplication();
	// The map's AsyncTasks queue here instead of running at once, so each test decides when
	// fetches finish.
	private final PausedExecutorService fetches = new PausedExecutorService();
	private WeddarServer server;
	private String bo;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(LocationAware.class, "instance", null);
		// Pointing the AsyncTask executor at this test's paused queue must happen before any
		// screen is built, or the first fetches would escape it.
		ShadowPausedAsyncTask.overrideExecutor(fetches);
		server = TestDevice.connect();
		TestDevice.signIn(server, "Ana");
		// Bo's token authors the reports and requests, so they belong to someone other than the
		// signed-in device user.
		bo = server.signIn("Bo").token;
	}

	private MapScreen openMap(double[] fix) {
		// A fresh main tabs activity has the map tab in front, which the shared overload relies on
		// when it takes the current activity.
		return openMap(Robolectric.buildActivity(MainTabbedScreen.class).setup().get(), fix, fetches);
	}

	/** The map tab of those main tabs, with the device at that point and the first fetches done. */
	static MapScreen openMap(MainTabbedScreen main, double[] fix, PausedExecutorService fetches) {
		MapScreen map = (MapScreen) main.getLocalActivityManager().getCurrentActivity();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(fix[0]);
		location.setLongitude(fix[1]);
		Application app = RuntimeEnvironment.getApplication();
		// The fix goes through the shadow location manager, the same path the first main-tabs test
		// uses.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Four seconds of timers lets the map's start-up timers fire, and settle then runs the
		// fetches they queued.
		settle(Duration.ofSeconds(4), fetches);
		// Clearing the started services leaves later getNextStartedService calls seeing only what
		// the test itself triggers.
		shadowOf(app).clearStartedServices();
		return map;
	}

	/** The map's timers fire for that long and the fetches they start finish. */
	static void settle(Duration time, PausedExecutorService fetches) {
		// The order matters: advancing time lets the timers queue fetches, runAll completes them,
		// and the final idle applies the results they post back to the main thread.
		shadowOf(getMainLooper()).idleFor(time);
		fetches.runAll();
		shadowOf(getMainLooper()).idle();
	}

	private Intent nextScreen() {
		return shadowOf(app).getNextStartedActivity();
	}

	public static Point at(MapView map, double[] place) {
		// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated; for
		// example Paris latitude 48.8566 becomes 48856600.
		return map.getProjection().toPixels(new GeoPoint((int) (place[0] * 1E6), (int) (place[1] * 1E6)), null);
	}

	static double[] centre(MapView map) {
		// The view's middle pixel, found by integer halving of its size, is projected back to a
		// GeoPoint and turned into degrees.
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		return new double[] {centre.getLatitudeE6() / 1E6, centre.getLongitudeE6() / 1E6};
	}

	public static int pixel(View map, int x, int y) {
		// Every call draws the whole view into a new ARGB_8888 bitmap, so it also runs the
		// overlays' draw code, which the zoom test relies on.
		Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(screen));
		return screen.getPixel(x, y);
	}

	/** The colour at the middle of a drawable (the placeholder art is one colour per image). */
	public static int colour(Context ctx, int drawable) {
		// The cast assumes the resource is a plain bitmap, and one pixel stands for the whole
		// image because each piece of art is a single colour.
		Bitmap art = ((BitmapDrawable) ctx.getResources().getDrawable(drawable)).getBitmap();
		return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
	}

	static void touch(View map, long down, long at, int action, int x, int y) {
		// Both events of a gesture share the same down time, which is how the view ties the up to
		// its down; meta state is 0.
		map.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}

	public static void tap(View map, int x, int y) {
		// uptimeMillis is the clock the main looper runs on, and the up comes 50 ms after the
		// down, short enough to count as a tap.
		long t = SystemClock.uptimeMillis();
		touch(map, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(map, t, t + 50, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void cloudsForTheReportsInViewAtStartAndEveryThreeMinutesElseAToast() {
		server.addReport(bo, PARIS[0], PARIS[1], 3, 0, 0, 0, 0, "Île-de-France", "Paris");
		server.addReport(bo, NEW_YORK[0], NEW_YORK[1], 1, 0, 0, 0, 0, "New York", "New York");
		MapScreen map = openMap(LISBOA);
		// New York is outside the opening view, so only the user's dot and the Paris cloud are
		// overlays.
		assertEquals(2, map.mapView.getOverlays().size());
		Point me = at(map.mapView, LISBOA), paris = at(map.mapView, PARIS);
		// Markers are sampled a few pixels above their point, where the test expects their art to
		// lie: 8 px for the dot, 15 px for a cloud.
		assertEquals(colour(map, R.drawable.me_dot), pixel(map.mapView, me.x, me.y - 8));
		assertEquals(colour(map, R.drawable.map_perfect), pixel(map.mapView, paris.x, paris.y - 15));

		// A report added after the map has opened appears only once the three-minute refresh has
		// run.
		server.addReport(bo, ROME[0], ROME[1], 9, 0, 0, 0, 0, "Lazio", "Rome");
		settle(Duration.ofMinutes(3), fetches);
		assertEquals(3, map.mapView.getOverlays().size());
		Point rome = at(map.mapView, ROME);
		assertEquals(colour(map, R.drawable.map_freezing), pixel(map.mapView, rome.x, rome.y - 15));

		server.reset(); // the device's tokens are now unknown: 403, no body
		settle(Duration.ofMinutes(3), fetches);
		// After the reset the refresh gets a 403, and the map shows the no-internet toast instead
		// of clouds.
		assertEquals(map.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapOpensTheCloudsPopupAndATapOnThePopupTheReportersProfileOrTheRequest() {
		server.addReport(bo, PARIS[0], PARIS[1], 3, 1, 0, 2, 0, "Île-de-France", "Paris");
		WeddarServer.Report request = server.addRequest(bo, 38.73, -9.14, "Lisboa", "Lisboa");
		MapScreen map = openMap(LISBOA);
		Point paris = at(map.mapView, PARIS);
		// A tap just above the Paris point lands on the cloud and opens its popup.
		tap(map.mapView, paris.x, paris.y - 10);
		// two modifiers: popup2 over the cloud, rain then wind from (25, 10)
		int left = paris.x - map.getResources().getDrawable(R.drawable.popup2).getIntrinsicWidth() / 2;
		// Its top is the point, less the cloud's height, a 5 px gap and the popup's own height, so
		// the popup sits just above the cloud.
		int top = paris.y - map.getResources().getDrawable(R.drawable.map_perfect).getIntrinsicHeight() - 5
				- map.getResources().getDrawable(R.drawable.popup2).getIntrinsicHeight();
		assertEquals(colour(map, R.drawable.map_rainy_2), pixel(map.mapView, left + 35, top + 20));
		assertEquals(colour(map, R.drawable.map_windy_1), pixel(map.mapView, left + 63, top + 20));

		// A tap 100 px above the point lands on the open popup and opens the reporter's simple
		// profile with Bo's token as the user id.
		tap(map.mapView, paris.x, paris.y - 100);
		Intent profile = nextScreen();
		assertEquals(ProfileSimpleDetailsScreen.class.getName(), profile.getComponent().getClassName());
		assertEquals(bo, profile.getStringExtra("EXTRA_USER_ID"));

		Point asked = at(map.mapView, new double[] {38.73, -9.14});
		// The first tap opens the request's popup and the second, 110 px up, taps the popup, which
		// opens the details screen in request mode.
		tap(map.mapView, asked.x, asked.y - 10);
		tap(map.mapView, asked.x, asked.y - 110);
		Intent fill = nextScreen();
		assertTrue(fill.getBooleanExtra("EXTRA_IS_REQUEST", false));
		assertEquals(request.keyId, fill.getIntExtra("EXTRA_IS_REQUEST_KEYID", 0));
		assertEquals(bo, fill.getStringExtra("EXTRA_IS_REQUEST_REQUESTOR"));
		// the device is next to the request: Fill opens the report screen to answer it
		Activity details = Robolectric.buildActivity(ProfileSimpleDetailsScreen.class, fill).setup().get();
		details.findViewById(R.id.btn_psd_add_to_locations).performClick();
		assertEquals(ReportScreen.class.getName(), nextScreen().getComponent().getClassName());
	}

	/** A long press at that place, then OK on the request dialog. */
	private static Point requestAt(MapScreen map, double[] place) {
		Point there = at(map.mapView, place);
		long t = SystemClock.uptimeMillis();
		touch(map.mapView, t, t, MotionEvent.ACTION_DOWN, there.x, there.y);
		// Waiting past the long-press timeout while the finger is down lets the long-press
		// callback posted on the main looper fire.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// The up keeps the same down time t, so it ends the same long press.
		touch(map.mapView, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, there.x, there.y);
		// OK on the confirm dialog asks the map to request the weather at the pressed point.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		return there;
	}

	@Test
	public void aLongPressThenOkRequestsTheWeatherThereWithAPlaceholderCloudAtOnce() {
		server.addReport(bo, PARIS[0], PARIS[1], 3, 0, 0, 0, 0, "Île-de-France", "Paris");
		MapScreen map = openMap(LISBOA);
		Point madrid = requestAt(map, MADRID);
		assertEquals(3, map.mapView.getOverlays().size()); // the user's dot, Paris and the placeholder
		assertEquals(colour(map, R.drawable.map_unknown), pixel(map.mapView, madrid.x, madrid.y - 15));

		// The test waits until the map has started the request service before taking its intent.
		TestDevice.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent sent = shadowOf(app).getNextStartedService();
		assertTrue(sent.getBooleanExtra("EXTRA_MAKE_REQUEST", false));
		// Running the service sends the request; the server then holds two entries, the Paris
		// report and the new request.
		TestDevice.runService(sent);
		TestDevice.waitFor(() -> server.reports().size() == 2);
		WeddarServer.Report request = server.reports().get(1);
		assertTrue(request.isRequest());
		// The place names come from resolving the Madrid point, which the test checks as well as
		// the coordinates.
		assertEquals("Comunidad de Madrid", request.locationName);
		assertEquals("Madrid", request.locationNameSpecific);
		// The point was picked by pixel, so the stored coordinates are only near Madrid, hence the
		// 0.2 degree tolerance.
		assertEquals(MADRID[0], request.latitude, 0.2);
		assertEquals(MADRID[1], request.longitude, 0.2);
	}

	@Test
	public void beforeTheMapsFirstAnswerARequestStillShowsItsPlaceholderCloud() {
		server.reset(); // 403: the map has no answer yet
		MapScreen map = openMap(LISBOA);
		Point madrid = requestAt(map, MADRID);
		assertEquals(2, map.mapView.getOverlays().size()); // the user's dot and the placeholder
		assertEquals(colour(map, R.drawable.map_unknown), pixel(map.mapView, madrid.x, madrid.y - 15));
	}

	@Test
	public void aDoubleTapCentresAndZoomsInAndAZoomBelowThreeIsRaisedToThreeAndRefreshes() {
		MapScreen map = openMap(LISBOA);
		Point paris = at(map.mapView, PARIS);
		long t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart at the Paris point make a double tap, after which the test expects
		// zoom 4 centred on Paris.
		touch(map.mapView, t, t, MotionEvent.ACTION_DOWN, paris.x, paris.y);
		touch(map.mapView, t, t + 50, MotionEvent.ACTION_UP, paris.x, paris.y);
		touch(map.mapView, t + 150, t + 150, MotionEvent.ACTION_DOWN, paris.x, paris.y);
		touch(map.mapView, t + 150, t + 200, MotionEvent.ACTION_UP, paris.x, paris.y);
		settle(Duration.ofSeconds(1), fetches);
		assertEquals(4, map.mapView.getZoomLevel());
		assertEquals(PARIS[0], centre(map.mapView)[0], 0.2);
		assertEquals(PARIS[1], centre(map.mapView)[1], 0.2);

		server.addReport(bo, ROME[0], ROME[1], 3, 0, 0, 0, 0, "Lazio", "Rome");
		// Zoom 2 is below the floor, and the map is expected to raise it to 3 and fetch again.
		map.mapController.setZoom(2);
		pixel(map.mapView, 0, 0); // the overlays notice the new zoom as they draw
		settle(Duration.ofSeconds(1), fetches);
		assertEquals(3, map.mapView.getZoomLevel());
		// The refetch at zoom 3 finds only the Rome report, the one report on the server.
		assertEquals(1, map.reportsList.size());
	}

	@Test
	public void statisticsRequestsLocationsAndSearchButtons() {
		MapScreen map = openMap(LISBOA);
		// With no reports in view the statistics button shows a toast instead of opening a screen.
		map.findViewById(R.id.ll_ms_statistics).performClick();
		assertEquals(map.getString(R.string.error_no_reports_visible), ShadowToast.getTextOfLatestToast());

		server.addReport(bo, PARIS[0], PARIS[1], 3, 0, 0, 0, 0, "Île-de-France", "Paris");
		server.addReport(bo, ROME[0], ROME[1], 3, 0, 0, 0, 0, "Lazio", "Rome");
		server.addReport(bo, MADRID[0], MADRID[1], 1, 0, 0, 0, 0, "Comunidad de Madrid", "Madrid");
		// A three-minute refresh is needed before the map sees the three reports added after it
		// opened.
		settle(Duration.ofMinutes(3), fetches);
		map.findViewById(R.id.ll_ms_statistics).performClick();
		Intent stats = nextScreen();
		assertEquals(StatisticsScreen.class.getName(), stats.getComponent().getClassName());
		// The two reports with condition 3 count as perfect and the one with condition 1 as hell.
		assertEquals(2, stats.getIntExtra("EXTRA_STATS_PERFECT", 0));
		assertEquals(1, stats.getIntExtra("EXTRA_STATS_HELL", 0));

		map.findViewById(R.id.ll_ms_requests).performClick();
		Intent requests = nextScreen();
		assertEquals(RequestsScreen.class.getName(), requests.getComponent().getClassName());
		// The requests screen gets the visible area's corners: LOC1 lies north-east of Rome and
		// LOC2 south-west of Lisboa, so the area spans all the places shown.
		assertTrue(requests.getDoubleExtra("EXTRA_REQUEST_LOC1_LAT", 0) > ROME[0]);
		assertTrue(requests.getDoubleExtra("EXTRA_REQUEST_LOC1_LON", 0) > ROME[1]);
		assertTrue(requests.getDoubleExtra("EXTRA_REQUEST_LOC2_LAT", 0) < LISBOA[0]);
		assertTrue(requests.getDoubleExtra("EXTRA_REQUEST_LOC2_LON", 0) < LISBOA[1]);

		map.findViewById(R.id.ll_ms_locations).performClick();
		Intent pick = nextScreen();
		assertEquals(LocationsScreen.class.getName(), pick.getComponent().getClassName());
		// The locations screen gets the device's current fix, Lisboa.
		assertEquals(LISBOA[0], pick.getDoubleExtra("EXTRA_HAS_LOCATION_LATITUDE", 0), 1E-9);
		// receiveResult hands back Rome as if the locations screen had returned it with request
		// code 1, and the map recentres there.
		shadowOf(map).receiveResult(pick, 1, new Intent().putExtra("EXTRA_HAS_LOCATION_LATITUDE", ROME[0])
				.putExtra("EXTRA_HAS_LOCATION_LONGITUDE", ROME[1]));
		assertEquals(ROME[0], centre(map.mapView)[0], 0.2);
		assertEquals(ROME[1], centre(map.mapView)[1], 0.2);

		map.findViewById(R.id.ll_ms_search).performClick();
		assertEquals("Still in development!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboveZoomThreeOnlyTheOldestOfOverlappingCloudsStays() {
		// Two reports overlap near Lisboa and one sits apart at Sintra; the timestamp shifts make
		// old the earliest and apart the next.
		WeddarServer.Report old = server.addReport(bo, LISBOA[0], LISBOA[1], 3, 0, 0, 0, 0, "Lisboa", "Lisboa");
		server.addReport(bo, 38.7300, -9.1400, 1, 0, 0, 0, 0, "Lisboa", "Lisboa");
		WeddarServer.Report apart = server.addReport(bo, 38.8029, -9.3817, 5, 0, 0, 0, 0, "Lisboa", "Sintra");
		old.timestamp -= 600;
		apart.timestamp -= 300;
		MapScreen map = openMap(LISBOA);
		// At the opening zoom all three clouds show, plus the user's dot.
		assertEquals(4, map.mapView.getOverlays().size());

		// At zoom 8 the two Lisboa clouds overlap, and after the refresh only the older one is
		// kept.
		map.mapController.setZoom(8);
		settle(Duration.ofMinutes(3), fetches);
		List<Integer> shown = new ArrayList<Integer>();
		for (ReportItem report : map.filteredReportsList) {
			shown.add(report.getKey_id());
		}
		// The newer overlapping report is dropped, and the order apart then old is part of the
		// check.
		assertEquals(List.of(apart.keyId, old.keyId), shown);
		assertEquals(3, map.mapView.getOverlays().size());
	}

	@Test
	public void onAnOpenPopupATapLessThan100pxAboveTheCloudOpensNothingAndOneOnTheCloudClosesIt() {
		server.addReport(bo, PARIS[0], PARIS[1], 3, 0, 0, 0, 0, "Île-de-France", "Paris");
		MapScreen map = openMap(LISBOA);
		Point paris = at(map.mapView, PARIS);
		// The tap on the cloud marks its report as clicked, which is what keeps its popup open.
		tap(map.mapView, paris.x, paris.y - 10);
		ReportItem report = map.reportsList.get(0);
		assertTrue(report.isClicked());

		// 99 px above the point is still under the 100 px threshold, so nothing starts and the
		// popup stays open.
		tap(map.mapView, paris.x, paris.y - 99);
		assertNull(nextScreen());
		assertTrue(report.isClicked());
		// A tap on the cloud itself closes the popup and clears the clicked flag.
		tap(map.mapView, paris.x, paris.y - 20);
		assertFalse(report.isClicked());
	}
}
