// Stand-in for the device's com.google.android.maps library, which no registry serves:
// turns points into the view's pixels and back, in Web Mercator around the map's centre,
// with 256 * 2^zoom pixels for the world's width.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.zoom);
	}

	private static double worldX(double lng) {
		return (lng + 180.0) / 360.0;
	}

	private static double worldY(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = mapView.getMapCenter();
		double size = worldSize();
		out.x = (int) Math.round((worldX(in.getLongitudeE6() / 1E6) - worldX(c.getLongitudeE6() / 1E6)) * size
				+ mapView.getWidth() / 2.0);
		out.y = (int) Math.round((worldY(in.getLatitudeE6() / 1E6) - worldY(c.getLatitudeE6() / 1E6)) * size
				+ mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		double size = worldSize();
		double wx = worldX(c.getLongitudeE6() / 1E6) + (x - mapView.getWidth() / 2.0) / size;
		double wy = worldY(c.getLatitudeE6() / 1E6) + (y - mapView.getHeight() / 2.0) / size;
		double lng = wx * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}
}
