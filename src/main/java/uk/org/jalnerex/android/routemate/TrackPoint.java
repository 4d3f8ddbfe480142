package uk.org.jalnerex.android.routemate;

import com.google.android.maps.GeoPoint;

import java.sql.Time;

/**
 * Simple class to describe a point of a recorded journey
 *  
 * GeoPoint - Location
 * Time - Time of record
 * distFromPrev - Specifies how far the point is from the previous point
 */

public class TrackPoint {
	/**
	 * Mutable holder for one recorded point. Setters allow a point to be adjusted after creation.
	 * distFromPrev is in the units of whatever computed it.
	 */
	private GeoPoint geoPoint;
	private Time time;
	private float distFromPrev;
	
	public TrackPoint(GeoPoint geoPoint, Time time, float distFromPrev){
		this.geoPoint = geoPoint;
		this.time = time;
		this.distFromPrev = distFromPrev;
	}
	
	public GeoPoint getPoint(){return geoPoint;}
	public Time getTime(){return time;}
	public float getDistFromPrev(){return distFromPrev;}
	
	public void setPoint(GeoPoint geoPoint){this.geoPoint = geoPoint;}
	public void setTime(Time time){this.time = time;}
	public void setDistFromPrev(float distFromPrev){this.distFromPrev = distFromPrev;}
}
