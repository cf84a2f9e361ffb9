/*
 * Tests the LocationAware singleton's states and its Observer notifications. The static instance
 * field is cleared by reflection first, as the singleton would otherwise keep the fix and names of
 * an earlier test. The test then checks the placeholder values before any fix, that names alone
 * notify nobody, and that a fix and then a report each notify once, in that order.
 */
package com.jallenia.weddar.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.ReportItem;
import com.jallenia.weddar.WeddarTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

@RunWith(WeddarTestRunner.class)
public class LocationAwareTest {

	@Test
	public void placeholderUntilAFixAndOnlyFixesAndReportsNotify() {
		ReflectionHelpers.setStaticField(LocationAware.class, "instance", null);
		LocationAware locaware = LocationAware.getInstance();
		assertSame(locaware, LocationAware.getInstance());
		final List<Object> notes = new ArrayList<Object>();
		// A null argument is recorded as "fix" and any other as itself, so the final list shows
		// newLocation notifying with null and newReportItem with the string "report".
		locaware.addObserver((o, data) -> notes.add(data == null ? "fix" : data));

		assertFalse(locaware.hasLocation());
		// Before a fix getLocation gives a Location at the Constants dummy coordinates, not null.
		assertEquals(Constants.DUMMY_LATITUDE, locaware.getLocation().getLatitude(), 0);
		assertEquals(Constants.DUMMY_LONGITUDE, locaware.getLocation().getLongitude(), 0);
		assertEquals("unknown", locaware.getLocationName());
		assertFalse(locaware.getHasLocationName());

		locaware.newLocationName("Lisboa");
		locaware.newSpecificLocationName("Oeiras");
		assertTrue(locaware.getHasLocationName());
		assertEquals("Oeiras", locaware.getSpecificLocationName());
		assertTrue(notes.isEmpty());

		Location fix = new Location("gps");
		fix.setLatitude(41.15);
		locaware.newLocation(fix);
		assertTrue(locaware.hasLocation());
		assertSame(fix, locaware.getLocation());

		ReportItem report = new ReportItem("Lisboa", "t", 1L, "Oeiras", -9.0, 38.0, 0, 0, 0, 0, 3, -1);
		locaware.newReportItem(report);
		assertSame(report, locaware.getReportItem());
		assertEquals(List.of("fix", "report"), notes);
	}
}
