/*
 * Checks the map overlays by their pixels on a 320 by 320 MapView centred on a fixed point. One
 * test covers the popup's marker image as its renderer composes it. The other covers the cloud
 * overlay's icon, its status arrow and the box that a tap toggles. MapScreenTest helpers turn a
 * geo point into a screen point, read a map pixel, tap, and give a drawable's colour. setUp builds
 * a fresh map for each test.
 */
package com.jallenia.weddar.Overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jallenia.weddar.R;
import com.jallenia.weddar.Screens.MapScreenTest;
import com.jallenia.weddar.Utils.ReportItem;
import com.jallenia.weddar.WeddarTestRunner;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.MarkerRenderer;
import de.android1.overlaymanager.OverlayManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(WeddarTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private MapView map;

	@Before
	public void setUp() {
		map = new MapView(ctx, null);
		// Laying the map out gives it a size, which both pixel reads and projected points need.
		map.layout(0, 0, 320, 320);
		map.getController().animateTo(new GeoPoint(38722300, -9139300));
	}

	/** What the popup's renderer makes of the first item of that map overlay. */
	private Bitmap rendered(int overlayIndex, Drawable marker) {
		ManagedOverlay overlay = (ManagedOverlay) map.getOverlays().get(overlayIndex);
		// The overlay keeps its items and renderer in private fields, read here by reflection.
		// Renaming those fields in the library breaks this helper.
		List<ManagedOverlayItem> items = ReflectionHelpers.getField(overlay, "items");
		MarkerRenderer renderer = ReflectionHelpers.getField(overlay, "renderer");
		// The result is cast to BitmapDrawable so its pixels can be read.
		return ((BitmapDrawable) renderer.render(items.get(0), marker, 0)).getBitmap();
	}

	@Test
	public void thePopupRendersAReportsModifiersOnItsArtAboveTheMarker() {
		ReportItem report = new ReportItem("Lisboa", "t", System.currentTimeMillis() / 1000, "Lisboa", -9.1393, 38.7223, 0, 0, 2, 1, 3, 1);
		PopUpOverlay popup = new PopUpOverlay(new OverlayManager(ctx, map), ctx, map);
		popup.setRepItem(report);
		popup.drawPopup();

		Drawable marker = ctx.getResources().getDrawable(R.drawable.map_good);
		Drawable art = ctx.getResources().getDrawable(R.drawable.popup2);
		Bitmap drawn = rendered(0, marker);
		// The height adds the marker, the art and 5 px. For example, a 40 px marker with 50 px art
		// gives 95.
		assertEquals(art.getIntrinsicWidth(), drawn.getWidth());
		assertEquals(marker.getIntrinsicHeight() + art.getIntrinsicHeight() + 5, drawn.getHeight());
		// cloudy, then rainy, from (25, 10) with 8 px between
		assertEquals(MapScreenTest.colour(ctx, R.drawable.map_cloudy_2), drawn.getPixel(35, 20));
		assertEquals(MapScreenTest.colour(ctx, R.drawable.map_rainy_1), drawn.getPixel(63, 20));

		// no modifier: the "Details" label stands on the art, its letters below row 20
		report = new ReportItem("Lisboa", "t", System.currentTimeMillis() / 1000, "Lisboa", -9.1393, 38.7223, 0, 0, 0, 0, 3, 1);
		// A second drawPopup leaves another overlay on the map, so the new marker is read from
		// index 1.
		popup.setRepItem(report);
		popup.drawPopup();
		drawn = rendered(1, marker);
		int white = 0;
		// Counts pure white pixels in rows 21 to 39, right of x = 25, where modifier icons would
		// otherwise sit. More than 20 of them means label text is drawn there.
		for (int x = 25; x < drawn.getWidth(); x++) {
			for (int y = 21; y < 40; y++) {
				white += drawn.getPixel(x, y) == Color.WHITE ? 1 : 0;
			}
		}
		assertTrue(white > 20);
	}

	@Test
	public void theCloudDrawsIconAndStatusAndATapWithinTheZoomsToleranceTogglesItsBox() {
		WeddarCloudOverlay cloud = new WeddarCloudOverlay(38722300.0, -9139300.0,
				ctx.getResources().getDrawable(R.drawable.map_perfect),
				ctx.getResources().getDrawable(R.drawable.map_extrastatus_indicator),
				ctx.getResources().getDrawable(R.drawable.tabledisclosure), System.currentTimeMillis() / 1000, new OverlayManager(ctx, map));
		map.getOverlays().add(cloud);
		Point at = MapScreenTest.at(map, MapScreenTest.LISBOA);
		// The icon is sampled 5 px above the anchor and the arrow 14 px left and 24 px up, each
		// inside the area it is drawn in.
		assertEquals(MapScreenTest.colour(ctx, R.drawable.map_perfect), MapScreenTest.pixel(map, at.x, at.y - 5));
		assertEquals(MapScreenTest.colour(ctx, R.drawable.map_extrastatus_indicator), MapScreenTest.pixel(map, at.x - 14, at.y - 24));

		int bare = MapScreenTest.pixel(map, at.x - 20, at.y - 45); // where the box goes, above the cloud
		MapScreenTest.tap(map, at.x + 40, at.y); // about 7 degrees off: outside zoom 3's 2.9
		assertEquals(bare, MapScreenTest.pixel(map, at.x - 20, at.y - 45));
		// A tap just above the anchor opens the box, and the same tap again closes it.
		MapScreenTest.tap(map, at.x, at.y - 10);
		assertNotEquals(bare, MapScreenTest.pixel(map, at.x - 20, at.y - 45));
		MapScreenTest.tap(map, at.x, at.y - 10);
		assertEquals(bare, MapScreenTest.pixel(map, at.x - 20, at.y - 45));

		// made without an arrow and given its status later: the tapped box draws all the same
		WeddarCloudOverlay later = new WeddarCloudOverlay(38722300.0, -9139300.0,
				ctx.getResources().getDrawable(R.drawable.map_perfect), System.currentTimeMillis() / 1000, new OverlayManager(ctx, map));
		later.addExtraStatusDrawable(ctx.getResources().getDrawable(R.drawable.map_extrastatus_indicator));
		// set replaces the first cloud at index 0, so only the later one handles the tap.
		map.getOverlays().set(0, later);
		MapScreenTest.tap(map, at.x, at.y - 10);
		assertNotEquals(bare, MapScreenTest.pixel(map, at.x - 20, at.y - 45));
	}
}
