/*
 * A single lazily created instance serves the whole process and is reached only through
 * getInstance, with screens registering as its observers. A new fix notifies them with no
 * argument, and a new report notifies them with the report constant, so an observer can tell the
 * two apart by the argument.
 */
package com.jallenia.weddar.workflow;

import android.location.Location;

import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.ReportItem;

import java.util.Observable;

/**
 * Holds, for the whole process, the device's last fix, the names of its place and the user's
 * newest report, and tells the observing screens when the fix or the report changes. The name
 * setters notify nobody: the screens geocode on every notification.
 */
public class LocationAware extends Observable {

	/**
	 * Held statically. The list tests clear it by reflection so each test starts again from the
	 * dummy placeholder.
	 */
	private static LocationAware instance;

	private Location location;
	/**
	 * Stays false until the first newLocation call, so callers can tell the placeholder from a
	 * real fix. Nothing here sets it back to false.
	 */
	private boolean hasLocation = false;
	private String locationName = "unknown";
	private String specificLocationName = "";
	private boolean hasLocationName = false;
	private ReportItem reportItem;

	private LocationAware() {
		// Until the first fix, the location is a placeholder at the dummy coordinates.
		location = new Location("dummy");
		location.setLatitude(Constants.DUMMY_LATITUDE);
		location.setLongitude(Constants.DUMMY_LONGITUDE);
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot build two instances.
	 */
	public static synchronized LocationAware getInstance() {
		if (instance == null) {
			instance = new LocationAware();
		}
		return instance;
	}

	public void newLocation(Location location) {
		this.location = location;
		hasLocation = true;
		// Observable ignores notifyObservers unless setChanged was called first.
		setChanged();
		notifyObservers();
	}

	public Location getLocation() {
		return location;
	}

	public boolean hasLocation() {
		return hasLocation;
	}

	public void newLocationName(String locationName) {
		this.locationName = locationName;
		hasLocationName = true;
	}

	public void newSpecificLocationName(String specificLocationName) {
		this.specificLocationName = specificLocationName;
	}

	public String getLocationName() {
		return locationName;
	}

	public boolean getHasLocationName() {
		return hasLocationName;
	}

	public String getSpecificLocationName() {
		return specificLocationName;
	}

	public void newReportItem(ReportItem reportItem) {
		this.reportItem = reportItem;
		setChanged();
		notifyObservers(Constants.LOCAWARE_NOTIFY_REPORT);
	}

	public ReportItem getReportItem() {
		return reportItem;
	}
}
