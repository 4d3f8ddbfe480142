/*
 * Passes the first value of each sensor reading to the map view and its overlay as a rotation
 * angle, with a scale that lets the rotated map fill the view. setRotation switches between
 * rotating both and keeping the overlay level at angle 0, scale 1.
 */
package uk.org.jalnerex.android.routemate;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Listens for changes in orientation and notifies the map so that it can rotate
 */
public class MySensorListener implements SensorEventListener{

	private RotateableMapView mapView;
	private MapLocationsOverlay overlay;
	private boolean rotate;
	
	public MySensorListener(RotateableMapView mapView, MapLocationsOverlay overlay){
		this.mapView = mapView;
		this.overlay = overlay;
		this.rotate = true;
	}
	
	
	public void setRotation(boolean rotate){
		this.rotate = rotate;
		
		overlay.setMapRotationDegree(0, 1);
	}
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(rotate){
			int w = mapView.getWidth();
	        int h = mapView.getHeight();
	        // Not laid out yet: wait for a reading that can be scaled.
	        if (Math.min(w, h) == 0)
	        	return;
	        // Diagonal over the shorter side: a 300x400 view gives 500/300, about 1.67, so the
	        // rotated map still covers every corner.
	        float scale = (float) (
	        					Math.sqrt(h*h + w*w) /
	        					Math.min(w, h));
	        
			mapView.setMapRotationDegree(event.values[0], scale);
			mapView.postInvalidate();
			overlay.setMapRotationDegree(event.values[0], scale);	
		}else{
			mapView.setMapRotationDegree(event.values[0], 1);
			mapView.postInvalidate();
			overlay.setMapRotationDegree(0, 1);	
		}

		mapView.invalidate();
	}

}
