package uk.org.jalnerex.android.routemate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;

import java.sql.Time;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import uk.org.jalnerex.android.routemate.screens.Use_late;
import uk.org.jalnerex.android.routemate.screens.Use_map;

/**
 *  listens for changes in position and provides this data to the indicators (Correct route, On time, etc)
 *  
 *  Also draws actual position on the map and provides data necessary to record a journey
 */
public class MyLocationListener implements LocationListener{

	private GeoPoint myGeo;
	private RotateableMapView mapView;
	private MapController mc;
	private MapLocationsOverlay overlay;
	private List<MapLocations> mapLocations;
	private int mode;
	
	// These variables are needed to keep track of time (on time indicator / end of journey indicator)
	private Time startTime;
	private Time lastProcTime;
	private Time journeyTime;
	private Time estTime;
	private Time endTime;
	private Time beginTime;
	private long timeToEnd;
	
	private TextView onRoute;
	private TextView onTime;
	private TextView eta;
	private TextView onRouteTitle;
	private TextView onTimeTitle;
	private TextView etaTitle;
	private GpxFile gpxData;
	private String filename;
	private Boolean endOfRoute;
	private RecordState recording;
	private int recordingReqMsg = -1;
	private Context context;
	private boolean dialogActive;
	
	private String yesText;
	private String noText;
	private String okText;
	
	private enum RecordState{
		REQUIRED,
		STARTING,
		ACTIVE,
		DONE	
	}
	
	
	private enum reached{
		START,
		END,
		NONE,
		WAYPOINT
	}
	
	public MyLocationListener(RotateableMapView mapView, MapController mc,
			MapLocationsOverlay overlay, List<MapLocations> mapLocations, int mode, Activity act,
			TextView onRoute, TextView onRouteTitle, TextView onTime, TextView onTimeTitle, TextView eta, TextView etaTitle, String filename, SavedLocListenerDat savedData) {
		
		// Must be a Use_map activity in modes ACT_USE and ACT_TRAIN, because onLocationChanged casts it
		// to Use_map. It is also the context for dialogs, wake locks and vibration.
		this.context = act;
		
		onRouteTitle.setText(R.string.on_route);
		onTimeTitle.setText(R.string.on_time);
		etaTitle.setText(R.string.arrive_at);
		
		yesText = context.getResources().getString(R.string.yes);
		noText = context.getResources().getString(R.string.no);
		okText = context.getResources().getString(R.string.ok);
		
		// Store all the data for our class
		this.mapView = mapView;
		this.mc = mc;
		// Fixed zoom, applied once here. Later fixes only recentre the map.
		this.mc.setZoom(17);
		this.overlay = overlay;
		this.mapLocations = mapLocations;
		this.mode = mode;
		this.filename = filename;
		this.onRoute = onRoute;
		this.onRouteTitle = onRouteTitle;
		this.onTime = onTime;
		this.onTimeTitle = onTimeTitle;
		this.eta = eta;
		this.etaTitle = etaTitle;
				
		Calendar c = Calendar.getInstance();
		
		// Save the time the first point gets received (allows calculation of time walked)
		if(savedData == null){
			gpxData = new GpxFile(act);			
			startTime = new Time(c.getTimeInMillis());
			journeyTime = new Time(c.getTimeInMillis());
			lastProcTime = new Time(c.getTimeInMillis());
			endOfRoute = false;
		}else{
			gpxData = savedData.getGpx();
			startTime = savedData.getStartTime();
			journeyTime = savedData.getJourneyTime();
			lastProcTime = savedData.getLastProcTime();
			endOfRoute = savedData.getEndOfRoute();
		}
		
		
		// A route with no stored recording hides the indicators, which need one to compare
		// against, and asks the user to record a trip.
		if(gpxData.loadFile(filename) == false){
			this.onRoute.setVisibility(View.INVISIBLE);
			this.onRouteTitle.setVisibility(View.INVISIBLE);
			this.onTime.setVisibility(View.INVISIBLE);
			this.onTimeTitle.setVisibility(View.INVISIBLE);
			this.eta.setVisibility(View.INVISIBLE);
			this.etaTitle.setVisibility(View.INVISIBLE);
			
			recording = RecordState.REQUIRED;
			notifyUser();
		}else{
			recording = RecordState.DONE;	
		}
		
		// Needs mapLocations to be set, because it scans it for the start and end times.
		getStartEndTimes();
		
	}


	/**
	 * Leaves context, mc, gpxData and the times unset, so it only works with modes other than
	 * ACT_USE and ACT_TRAIN, which only move the marker.
	 */
	public MyLocationListener(RotateableMapView mapView, MapLocationsOverlay overlay, List<MapLocations> mapLocations, int mode){
		this.mapView = mapView;
		this.overlay = overlay;
		this.mapLocations = mapLocations;
		this.mode = mode;
	}
	
	
	/*
	 * Main method which gets called when there is a new position available
	 */
	@Override
	public void onLocationChanged(Location loc) {
		if (loc != null) {

			// GeoPoint takes microdegrees: 51.5° becomes 51500000. The cast truncates toward zero.
			this.myGeo = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
		
			// Removal must go through the iterator to avoid ConcurrentModificationException. This
			// keeps at most one type LOC_TYPE_PERSON entry in the list.
			Iterator<MapLocations> iterator = this.mapLocations.iterator();
			
			// Remove the previous "my location" marker
			while(iterator.hasNext()){
				MapLocations location = iterator.next();
				
				if(location.getType() == Global.LOC_TYPE_PERSON){
					iterator.remove();
				}
			}

			this.mapLocations.add(new MapLocations(Global.LOC_TYPE_PERSON,"My Location", this.myGeo, null, null, 0));
			this.mapView.invalidate();
					
			// Only these modes follow the user and run the route and time logic. Other modes just
			// move the marker.
			if (mode == Global.ACT_USE || mode == Global.ACT_TRAIN) {
				this.mc.animateTo(this.myGeo);
				
				Calendar c = Calendar.getInstance();
				Time timeDif = new Time(c.getTimeInMillis());
				
				journeyTime.setTime(c.getTimeInMillis());
				
				// Subtract start time from Current time (to give value from journey start)
				timeDif.setTime(journeyTime.getTime() - startTime.getTime());
				
				if(recording == RecordState.DONE){				// Previous recording has been loaded
					if(gpxData.atIndex() < 0){					// Journey has not been started
						// Each branch rescans mapLocations. The first scan marks the next waypoint
						// reached, so its vibration and sound play once.
						if(checkPointReached(this.myGeo) == reached.START){
							((Use_map)context).setFirstWaypoint();
							
							// Resets the clocks so durations are measured from the start point,
							// not from when the listener was created.
							startTime =  new Time(c.getTimeInMillis());
							journeyTime =  new Time(c.getTimeInMillis());
							lastProcTime = new Time(c.getTimeInMillis());
							timeDif.setTime(0);
								
							gpxData.findIndex(this.myGeo, timeDif);
						}else if(checkPointReached(this.myGeo) == reached.WAYPOINT){
							gpxData.findIndex(this.myGeo, timeDif);
						}else if(checkPointReached(this.myGeo) == reached.END){
							gpxData.findIndex(this.myGeo, timeDif);
						}
						
					}else{										// Journey has been started
						if(gpxData.checkTrackPoint(this.myGeo, timeDif) == false){
							this.onRoute.setText(noText);
							this.onRoute.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
							this.onRoute.setTextColor(mapView.getResources().getColor(R.color.rm_red));
						}else{
							this.onRoute.setText(yesText);
							this.onRoute.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);
							this.onRoute.setTextColor(mapView.getResources().getColor(R.color.rm_green));
						}	
												
						// The interval is the time since the previous processed fix. This relies
						// on lastProcTime being updated only at the end of this method.
						timeToEnd = gpxData.calculateEta(this.myGeo, new Time(journeyTime.getTime() - lastProcTime.getTime()));

						// (-1 is returned if there are no more points which we can calculate eta from)
						if(timeToEnd != -1){
							estTime = new Time(journeyTime.getTime() + timeToEnd);
							
							// Pads minutes only: 9:05 rather than 9:5. Hours are not padded. The
							// deprecated getters use the default time zone.
							if(estTime.getMinutes() < 10){									// Format to have a leading 0 if needed
								eta.setText(estTime.getHours() + ":0" + estTime.getMinutes());
							}else{
								eta.setText(estTime.getHours() + ":" + estTime.getMinutes());
							}
							
							// Check for time
							if(endTime != null){
								// "No" only if the estimate is after endTime and the journey began
								// before it. A journey started after endTime always shows "Yes".
								if(!(estTime.getTime() > endTime.getTime() && startTime.getTime() < endTime.getTime())){
									this.onTime.setText(yesText);
									this.onTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);
									this.onTime.setTextColor(mapView.getResources().getColor(R.color.rm_green));
								}else{
									this.onTime.setText(noText);
									this.onTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
									this.onTime.setTextColor(mapView.getResources().getColor(R.color.rm_red));
								}
							}
						}
						
					}
					
				}else{									// Journey is being mapped
					if(gpxData.atIndex() < 0){			// Journey has not been started
														// Check if current location is start
						if(checkPointReached(this.myGeo) == reached.START){
							((Use_map)context).setFirstWaypoint();
							
							startTime =  new Time(c.getTimeInMillis());
							journeyTime =  new Time(c.getTimeInMillis());
							lastProcTime = new Time(c.getTimeInMillis());
							// The start point's time counts from the start point.
							timeDif.setTime(0);
							
							// STARTING must be set before notifyUser so the recording dialog is
							// chosen. It is then immediately replaced by ACTIVE.
							recording = RecordState.STARTING;
							
							notifyUser();
							recording = RecordState.ACTIVE;
							gpxData.findIndex(this.myGeo, timeDif);
						}else{
							// Stays REQUIRED until the start point is reached. notifyUser
							// throttles how often this reminds the user.
							recording = RecordState.REQUIRED;
							notifyUser();
						}
					}else{
						gpxData.checkTrackPoint(myGeo, timeDif);
					}
				

				}
				
				// Check if current location is end, if is stop recording
				if(recording == RecordState.ACTIVE || recording == RecordState.DONE){
					// endOfRoute makes the end handling run once per journey, and getData carries
					// it across rotations.
					if(endOfRoute == false && checkPointReached(this.myGeo) == reached.END){
						endOfRoute = true;
						checkArrivalTime();
						
						// The final point is added before the file is written, so it is included.
						gpxData.setTrackPoint(myGeo, timeDif);
						
						gpxData.createFile();
						
						PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
						PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "POINT_WAKE");
						// The timeout releases the lock by itself after 5 s, so no release call is
						// needed.
						wl.acquire(5000);
						
						Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(2000);
					}
				}

				// Must stay last: the ETA on the next fix uses the gap between this fix and that
				// one.
				lastProcTime.setTime(journeyTime.getTime());
			}
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}


	/**
	 * Checks if we have reached an important point (end point, start point, waypoint)
	 * 
	 * @param loc - current location
	 */
	private reached checkPointReached(GeoPoint loc) {
		// Returns the first match in list order among entries within MAX_DISTANCE, skipping the
		// own marker. Returns NONE for an empty list or when nothing is in range.
		Iterator<MapLocations> iterator = mapLocations.iterator();

		while (iterator.hasNext()) {
			MapLocations testLocation = iterator.next();

			if(testLocation.getType() == Global.LOC_TYPE_PERSON){
				continue;
			}
			
			// Calculate the distance from location to the point
			float distance = Global.getDistance(loc, testLocation.getPoint());

			// If the distance is within the threshold
			if (distance < Global.MAX_DISTANCE) {
								
				// Next waypoint in sequence: notify once, then keep looking
				if(testLocation.getPos() == overlay.getPointPosition() +1 && testLocation.getType() == Global.LOC_TYPE_POINT){
					// Only the waypoint that follows the overlay's current position notifies, and
					// only once. It does not return, so a start or end point later in the list can
					// still match.
					if(testLocation.getReached() == false){
						testLocation.setReached(true);

						Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(2000);
						
						MediaPlayer mp = MediaPlayer.create(context, R.raw.notify);
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer done) { done.release(); }
						});
						mp.start();
					}
				}else if(distance < Global.MAX_DISTANCE && testLocation.getType() == Global.LOC_TYPE_START){
					testLocation.setReached(true);
					return reached.START;
				}else if(distance < Global.MAX_DISTANCE && testLocation.getType() == Global.LOC_TYPE_END){
					testLocation.setReached(true);
					return reached.END;
				}else{
					// Any other point in range, including a waypoint out of sequence, counts as
					// WAYPOINT.
					return reached.WAYPOINT;
				}
			}
		}

		return reached.NONE;
	}
	
	/**
	 * Parses the start and end times from the points (if present) and stores them in the object
	 */
	private void getStartEndTimes(){
		// If several end or start points exist, the last one wins. A point without a time sets its
		// field to null.
		Iterator<MapLocations> iterator = mapLocations.iterator();

		while(iterator.hasNext()){
			MapLocations testLocation = iterator.next();
			if (testLocation.getType() == Global.LOC_TYPE_END){
				endTime = null;
				
				if(testLocation.getTime() != null){
					// Today's date with the point's hours and minutes, so comparisons are against
					// today. For example, 17:30 on the point gives 17:30:00 today.
					endTime = new Time(System.currentTimeMillis());
					endTime.setHours(testLocation.getTime().getHours());
					endTime.setMinutes(testLocation.getTime().getMinutes());
					endTime.setSeconds(0);
				}
				
				
			}
			if (testLocation.getType() == Global.LOC_TYPE_START){
				beginTime = null;
				if(testLocation.getTime() != null){
					beginTime = new Time(System.currentTimeMillis());
					beginTime.setHours(testLocation.getTime().getHours());
					beginTime.setMinutes(testLocation.getTime().getMinutes());
					beginTime.setSeconds(0);
				}
				
			}
		}
	}
	
	/**
	 * Checks the current estimated time of arrival to see if it is late
	 * If it is late, brings up activity to notify user
	 * 
	 * Called once, when the end point is reached.
	 */
	private void checkArrivalTime(){
		if(endTime != null && estTime != null && startTime != null && estTime.getTime() > endTime.getTime() && startTime.getTime() < endTime.getTime()){
			Intent mIntent = new Intent(mapView.getContext(), Use_late.class);
			// Values are not zero-padded: 9:05 is sent as "9:5".
			mIntent.putExtra("END", String.valueOf(endTime.getHours()) + ":" + String.valueOf(endTime.getMinutes()));
			mIntent.putExtra("EST", String.valueOf(estTime.getHours()) + ":" + String.valueOf(estTime.getMinutes()));
			mIntent.putExtra("BEGIN", String.valueOf(beginTime.getHours()) + ":" + String.valueOf(beginTime.getMinutes()));
			mIntent.putExtra("START", String.valueOf(startTime.getHours()) + ":" + String.valueOf(startTime.getMinutes()));
			mIntent.putExtra("FILENAME", filename);
			
			mapView.getContext().startActivity(mIntent);
		}
		
	}
	
	
	public SavedLocListenerDat getData(){
		// Stores the same objects rather than copies. journeyTime and lastProcTime are changed in
		// place later, so the snapshot follows them.
		SavedLocListenerDat data = new SavedLocListenerDat(gpxData, startTime, journeyTime, lastProcTime, endOfRoute);
		
		return data;
	}
	
	private void notifyUser(){
		String title;
		String message;
		
		switch(recording){
			case REQUIRED:			
				// The first call explains recording and sets the counter to 0. After that every
				// call increments it, and a reminder shows only when it is a multiple of 20 (0,
				// 20, 40…) and no dialog is open.
				if(recordingReqMsg < 0){
					title = context.getResources().getString(R.string.first_trip);
					message = context.getResources().getString(R.string.first_trip_exp);
					recordingReqMsg = 0;
				}else{
					// Only remind the user every 20 calls, and not while a dialog is shown
					if(recordingReqMsg % 20 == 0 && dialogActive == false){
						title = context.getResources().getString(R.string.start_address);
						message = context.getResources().getString(R.string.go_to_start);
						recordingReqMsg++;
					}else{
						recordingReqMsg++;
						return;
					}
				}
				break;
				
			case STARTING:
				title = context.getResources().getString(R.string.recording);
				message = context.getResources().getString(R.string.recording_msg);
				break;
				
			// ACTIVE and DONE never show a dialog.
			default:
				return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(title);
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) { 
		    	dialogActive = false;
		    }
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
		    	dialogActive = false;
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		// Cleared by the OK button, or by cancelling with back.
		dialogActive = true;

	}
}
