package uk.org.jalnerex.android.routemate;

import java.sql.Time;

/**
 * Simple class designed to store mapping data about a journey
 * 
 * Allows data to be stored across orientation changes to avoid re-loading this information on rotates
 *  
 */

public class SavedLocListenerDat {
	
	/**
	 * Holds references only. The Time objects are the same instances the listener keeps changing.
	 */
	private GpxFile gpxData;
	private Time startTime;
	private Time lastProcTime;
	private Time journeyTime;
	private Boolean endOfRoute;
	
	
	public SavedLocListenerDat(GpxFile gpxData, Time startTime, Time journeyTime, Time lastProcTime, Boolean endOfRoute){
		this.gpxData = gpxData;
		this.startTime = startTime;
		this.journeyTime = journeyTime;
		this.lastProcTime = lastProcTime;
		this.endOfRoute = endOfRoute;
	}

	public GpxFile getGpx(){
		return gpxData;
	}
	
	public Time getStartTime(){
		return startTime;
	}
	
	public Time getJourneyTime(){
		return journeyTime;
	}
	
	public Time getLastProcTime(){
		return lastProcTime;
	}
	
	public Boolean getEndOfRoute(){
		return endOfRoute;
	}
}
