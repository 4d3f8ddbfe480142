// Stand-in for the device's com.google.android.maps library, which no registry serves:
// moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Moves the centre to the point once the view's pending work has run, as an animation ends. */
	public void animateTo(final GeoPoint point) {
		mapView.post(new Runnable() {
			public void run() {
				mapView.center = point;
				mapView.invalidate();
			}
		});
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(mapView.getMaxZoomLevel(), zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	public boolean zoomIn() {
		int before = mapView.zoom;
		return setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = mapView.zoom;
		return setZoom(before - 1) != before;
	}
}
