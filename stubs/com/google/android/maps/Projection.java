// Stand-in for the Google Maps add-on's Projection, which can't be had here: a Web-Mercator
// projection worked out from the MapView's current centre, zoom level and size. The world is
// 256 * 2^zoom pixels wide and high, and the centre of the view shows the map centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	// The latitude at which the Mercator square ends, north and south.
	static final double MAX_LATITUDE = 85.05112878;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	// Longitude in degrees to a fraction of the world's width, 0 at -180, 1 at 180.
	static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	// Latitude in degrees to a fraction of the world's height, 0 at the top, 1 at the bottom.
	static double mercatorY(double latitude) {
		latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double world = mapView.worldSize();
		double x = (mercatorX(in.getLongitudeE6() / 1E6) - mapView.centreX) * world;
		double y = (mercatorY(in.getLatitudeE6() / 1E6) - mapView.centreY) * world;
		out.x = (int) Math.round(x) + mapView.getWidth() / 2;
		out.y = (int) Math.round(y) + mapView.getHeight() / 2;
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double world = mapView.worldSize();
		double mx = mapView.centreX + (x - mapView.getWidth() / 2) / world;
		double my = mapView.centreY + (y - mapView.getHeight() / 2) / world;
		mx = Math.max(0, Math.min(1, mx));
		my = Math.max(0, Math.min(1, my));
		double longitude = mx * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}
}
