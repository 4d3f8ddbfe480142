package uk.org.jalnerex.android.routemate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One route, stored as "<name>.gpx" in internal storage. If the file exists, the route is followed
 * and its point times are reworked on each use. Otherwise a new route is recorded. Point times are
 * absolute, meaning startTime plus the elapsed time. atIndex is the current point, and it is -1
 * until findIndex or setTrackPoint moves it.
 */
public class GpxFile 
{
	static final String TIME = "time";
	static final String TIMES_USED = "times_used";
	static final String DIST_FROM_PREV = "distFromPrev";
	static final String LAT = "lat";
	static final String LON = "lon";
	static final String TRKPT = "trkpt";
	static final String TRK = "trk";
	
	private List<TrackPoint> trackPoints;
	private Time startTime;
	private int timesUsed;
	private Boolean exists;
	private long eta;
	private float distLeft;
	private GeoPoint prevGeo;
	private String file_name;
	private Activity mapActivity;
	private int atIndex;
	private Ringtone notificationAlarm;
	
	public GpxFile(Activity a)
	{
		mapActivity = a;
	}
	
	/**
	 * Returns whether the route file already existed. For a new route, the start time is now,
	 * timesUsed is 1 and eta is -1, meaning unknown.
	 */
	public boolean loadFile(String file_name)
	{	
		this.file_name = file_name;
		exists = FileOperations.doesFileExist(mapActivity, file_name + ".gpx");
		atIndex = -1;
		
		if(exists)
		{
			String file_string = FileOperations.readInternal(mapActivity, file_name + ".gpx");
			startTime = null;
			distLeft = 0;
			parseGpx(file_string);
			// The distance left starts at the route's whole length.
			for (TrackPoint tp : trackPoints)
				distLeft += tp.getDistFromPrev();
			exists = true;
			prevGeo = new GeoPoint(0,0);
			eta = 0;
		}
		else
		{
			//Create file
			Calendar c = Calendar.getInstance();
			startTime = new Time(c.getTimeInMillis());
			timesUsed = 1;
			exists = false;
			trackPoints = new ArrayList<TrackPoint>();
			eta = -1;
		}
		
		return exists;
	}
	
	/**
	 * Rebuilds trackPoints from GPX text. A time tag before any trkpt is the route start. After a
	 * trkpt it belongs to the latest point, because currentTrackPoint is never cleared. times_used
	 * is incremented on load, so 3 in the file gives 4. Parsing stops at the first trk end tag.
	 */
	private void parseGpx(String file_string)
	{
		// The list is created only at START_DOCUMENT. If parsing fails before that, it stays null.
		trackPoints = null;

		TrackPoint currentTrackPoint = null;
		XmlPullParser parser = Xml.newPullParser();
		
		
		 try 
		 {
			 	StringReader sr = new StringReader(file_string);
		      parser.setInput( sr );
		      int eventType = parser.getEventType();
		      boolean done = false;
		      while (eventType != XmlPullParser.END_DOCUMENT && !done)
		      {
		         switch (eventType)
		         {
		            case XmlPullParser.START_DOCUMENT:
		               trackPoints = new ArrayList<TrackPoint>();
		               break;
		            case XmlPullParser.START_TAG:
		            	String name = parser.getName();
		            	if(name.equalsIgnoreCase(TRKPT))
		            	{
		            		String lat = parser.getAttributeValue(null, LAT);
		            		String lon = parser.getAttributeValue(null, LON);
		            		
		            		// Coordinates in degrees are scaled to microdegrees and truncated.
		            		GeoPoint geoPoint = new GeoPoint((int)(Double.parseDouble(lat)*1E6), (int)(Double.parseDouble(lon)*1E6));
		            		currentTrackPoint = new TrackPoint(geoPoint, null, 0);
		            	}
		            	else
		            	{
		            		if(name.equalsIgnoreCase(TIMES_USED))
		            		{
		            			String times = parser.nextText();
		            			timesUsed = (Integer.parseInt(times)) + 1;
		            		}
		            		else 
		            		if (currentTrackPoint != null)
		               		{
		            			if(name.equalsIgnoreCase(TIME))
		            			{
		            				String milliseconds = parser.nextText();
		            				Time t = new Time(Long.parseLong(milliseconds));
		            				currentTrackPoint.setTime(t);
		            			}
		            			else if(name.equalsIgnoreCase(DIST_FROM_PREV))
		            			{
		            				String dist = parser.nextText();
		            				float d = Float.valueOf(dist);
		            				currentTrackPoint.setDistFromPrev(d);
		            			}
		               		}
		            		else
		            			if(name.equalsIgnoreCase(TIME))
		            			{
		            				String milliseconds = parser.nextText();
		            				startTime = new Time(Long.parseLong(milliseconds));
		            			}
		            	}
		               break;
		            case XmlPullParser.END_TAG:
		            		name = parser.getName();
		            		if (name.equalsIgnoreCase(TRKPT) && currentTrackPoint != null)
		            		{
		            			// A point is added only at its end tag, so its time and
		            			// distFromPrev are already set.
		            			trackPoints.add(currentTrackPoint);
		            		} 
		            		else
		            			if(name.equalsIgnoreCase(TRK))
		            				done = true;
		               	break;
		         }
		         eventType = parser.next();
		      }
		   }
		   catch (XmlPullParserException e)
		   {
		   		e.printStackTrace();
		   }
			catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Called on arrival. It plays the default alarm ringtone and shows a dialog whose OK stops the
	 * ringtone and finishes with ACT_FINISH. The dialog does not block, so the GPX file is written
	 * before the user answers.
	 */
	public void createFile()
	{
		String okText = mapActivity.getResources().getString(R.string.ok);
		String arrivedText = mapActivity.getResources().getString(R.string.arrived);
		String reachedText = mapActivity.getResources().getString(R.string.reached_end);
		
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		notificationAlarm = RingtoneManager.getRingtone(mapActivity, notification);
		if(notificationAlarm != null)
			notificationAlarm.play();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity);
	    builder.setMessage(reachedText);
	    builder.setIcon(android.R.drawable.ic_dialog_info);
	    builder.setTitle(arrivedText)
	           .setPositiveButton(okText, new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	               	if(notificationAlarm != null)
	               		notificationAlarm.stop();
	              		mapActivity.setResult(Global.ACT_FINISH);
	               		mapActivity.finish();
	           		}
	       });
	    AlertDialog alert = builder.create();
	    alert.show();

	    
	    // The tag names written here must match the ones parseGpx reads. Start time and point
	    // times are written in milliseconds, coordinates in degrees and distFromPrev in metres.
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
	    String gpx_content = null;

	    try
	    {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", false);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", "gpx");
			serializer.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
			serializer.attribute("", "version", "1.1");
			serializer.attribute("", "creator", "Route Mate");
				serializer.startTag("", "metadata");
		    	
					//Time
					serializer.startTag("", TIME);
					serializer.text(Long.toString(startTime.getTime()));
					serializer.endTag("", TIME);
		    	
				serializer.endTag("", "metadata");
				
		    	serializer.startTag("", "extensions");
		    	
					//TimesUsed
					serializer.startTag("", TIMES_USED);
					serializer.text(Integer.toString(timesUsed));
					serializer.endTag("", TIMES_USED);
				
				serializer.endTag("", "extensions");
				
				
		    	serializer.startTag("", TRK);
		    	
					//Name
					serializer.startTag("", "name");
					serializer.text(file_name);
					serializer.endTag("", "name");
				
					//TrackPoints
		    		for(TrackPoint trackPoint : trackPoints)
		    		{
		    			serializer.startTag("", TRKPT);
		    			serializer.attribute("", LAT, Double.toString(trackPoint.getPoint().getLatitudeE6()/1e6));
		    			serializer.attribute("", LON, Double.toString(trackPoint.getPoint().getLongitudeE6()/1e6));
		    			
		    			//Time
		    			serializer.startTag("", TIME);
						serializer.text(Long.toString(trackPoint.getTime().getTime()));
						serializer.endTag("", TIME);
		    			
		    			//Extensions
						serializer.startTag("", "extensions");
						
							//DistFromPrev
							serializer.startTag("", DIST_FROM_PREV);
							serializer.text(Float.toString(trackPoint.getDistFromPrev()));
							serializer.endTag("", DIST_FROM_PREV);
						
						serializer.endTag("", "extensions");
		    			
		    			
		    			serializer.endTag("", TRKPT);
		    		}
		    	
			// endDocument closes the still open trk and gpx tags
			serializer.endDocument();
			gpx_content = writer.toString();
		}
	    catch (IllegalArgumentException e) 
	    {
			e.printStackTrace();
		 }
	    catch (IllegalStateException e)
	    {
	    	e.printStackTrace();
	    }
	   catch (IOException e) 
	    {
		   e.printStackTrace();
	   	}
	    FileOperations.saveInternal(mapActivity, file_name + ".gpx", gpx_content);
	}
	
	/**
	 * Records the current position. A new route appends a point timed at startTime plus the
	 * elapsed time, together with its distance from the previous point. An existing route replaces
	 * the time of the current point instead.
	 */
	public void setTrackPoint(GeoPoint geo, Time time)
	{
		float d = 0;
		
		// Measured from the last point recorded, as checkTrackPoint does.
		if(atIndex >= 0)
		{
			Log.w("GpxFile", "setTrackPoint - atIndex is: " + atIndex);
			d = Global.getDistance(geo, trackPoints.get(atIndex).getPoint());
		}
		if(!exists)
		{
			trackPoints.add(new TrackPoint(geo, new Time(startTime.getTime() + time.getTime()), d));
			atIndex++;
		}
		else //File exists so just update the times
		{
			//calculate new time
			Time tpTime = trackPoints.get(atIndex).getTime();
			
			Time tm = new Time((((tpTime.getTime()-startTime.getTime())*(timesUsed - 1))
					+ time.getTime())/timesUsed + startTime.getTime());
			
			//create temp trackpoint to hold average time.
			TrackPoint tp = new TrackPoint(trackPoints.get(atIndex).getPoint(), tm, trackPoints.get(atIndex).getDistFromPrev());
			
			//replace trackpoint with the one that has the updated time.
			trackPoints.set(atIndex, tp);
		}
	}
	
	public Boolean fileExists()
	{
		return exists;
	}
	
	public int atIndex()
	{
		return atIndex;
	}
	
	// finds closest point on specified route and sets atIndex to it
	public long findIndex(GeoPoint geo, Time timeSinceStart)
	{
		float distToCurNextPnt = 0;
		float distToCurPrevPnt = 0;
		float prevTmpShortestDist = 0;
		float tmpShortestDist = 0;
		float distToEnd = 0;
		float tmpDistToEnd = 0;
		int index = 0;
		if(exists)
		{
			// Acts as "no distance yet". Any real distance on a route is expected to be below
			// 1000000 m.
			float shortestDist = 1000000;
			prevGeo = geo;
			
			Iterator<TrackPoint> iter = trackPoints.iterator();
			while (iter.hasNext()) 
			{
				TrackPoint point = iter.next();
				
				if(index != 0)
				{
					// Each point's distance is the previous iteration's distance to the next
					// point, so every distance is computed only once.
					prevTmpShortestDist = tmpShortestDist;
					tmpShortestDist = distToCurNextPnt;
				}
				else
				{
					tmpShortestDist = Global.getDistance(geo, point.getPoint());
				}
				if(index+1 < trackPoints.size())
				{
					distToCurNextPnt = Global.getDistance(geo, trackPoints.get(index+1).getPoint());
				}
				else
				{
					distToCurNextPnt = 1000000;
				}
				// Running sum of segment lengths from the first point up to this one.
				tmpDistToEnd += point.getDistFromPrev();
				
				if(tmpShortestDist < shortestDist)
				{
					shortestDist = tmpShortestDist;
					// Within 10 m counts as standing on the point.
					if(tmpShortestDist < 10)
					{
						// it is on the point
						atIndex = index;
						distToEnd = tmpDistToEnd + tmpShortestDist;
					}
					else if(prevTmpShortestDist < distToCurNextPnt)
					{
						if(index != 0)
						{
							// it is somewhere between the current point and the one before it
							atIndex = index-1;
							distToEnd = tmpDistToEnd - point.getDistFromPrev() + tmpShortestDist;
						}
						else
						{
							// it is closest to the first point so that is where it will be set to
							atIndex = index;
							distToEnd = tmpDistToEnd + tmpShortestDist;
						}
					}
					else
					{
						// it is closer to the next point than to the previous one
						atIndex = index;
						distToEnd = tmpDistToEnd + tmpShortestDist;
					}
				}
				index++;
			}
			
			if(atIndex >= 0)
			{
				// the value returned from tp_time is the time since the start not since the beginning of the day
				long tp_time = trackPoints.get(atIndex).getTime().getTime() - startTime.getTime();
				
				// how far the traveller has left
				distLeft -= distToEnd;
				Log.i("GpxFile", "findIndex - atIndex set to: " + atIndex);
				return tp_time;
			}
		}
		else
		{
			// file doesn't exist so add time since start as time for first trackpoint
			trackPoints.add(new TrackPoint(geo, new Time(startTime.getTime() + timeSinceStart.getTime()), 0));
			atIndex = 0;
		}
		
		Log.i("GpxFile", "findIndex - atIndex not found! Set to: " + atIndex);
		return 0;
	}
	
	/**
	 * Needs atIndex >= 0. On an existing route, the user is off course when farther than half the
	 * segment length from both of its ends. For example, a 200 m segment with the user 150 m from
	 * each end is off course. Coming within 10 m of the next point advances atIndex. On a new
	 * route, a point is added once the user is more than 100 m from the last one.
	 */
	public Boolean checkTrackPoint(GeoPoint geo, Time time)
	{
		Boolean onCourse;
		
		float distFromPrev = Global.getDistance(geo, trackPoints.get(atIndex).getPoint());  

		if(exists)
		{
			// Trackpoint exists so see if it is the next, add it or update times.
			if(atIndex+1 < trackPoints.size())// if it is not meant to be the last point
			{
				float distFromNext = Global.getDistance(geo, trackPoints.get(atIndex+1).getPoint());
				float distFromTrkPnt = trackPoints.get(atIndex+1).getDistFromPrev();
				if(distFromPrev > (distFromTrkPnt/2) && distFromNext > (distFromTrkPnt/2))
				{
					// it is either before or after this segment of the route thus it will not be on course
					onCourse = false;
				}
				else
				{
					// it is in the vacinity of this segment of the route
					if(distFromNext < 10)
					{
						// the user has reached the next point so set 
						atIndex++;
						
						//calculate new time
						long averaged_time = ((trackPoints.get(atIndex).getTime().getTime()-startTime.getTime())*(timesUsed - 1) + time.getTime())/timesUsed + startTime.getTime();
						
						//replace trackpoint with the one that has the updated time.
						trackPoints.set(atIndex, new TrackPoint(trackPoints.get(atIndex).getPoint(), new Time(averaged_time), trackPoints.get(atIndex).getDistFromPrev()));
						Log.i("GpxFile", "checkTrackPoint - Trackpoint added: " + atIndex);
					}
					onCourse = true;
				}
			}
			else // if it is meant to be the last point
			{
				// For the last point, the user is on course within half of the final segment
				// length.
				if(distFromPrev > (trackPoints.get(atIndex).getDistFromPrev()/2))
				{
					// it is before this point
					onCourse = false;
					Log.w("GpxFile", "checkTrackPoint - off course?");
				}
				else
				{
					onCourse = true;
				}
			}
		}// File doesn't exist!
		else
		{
			if(distFromPrev > 100)	//If the person has moved more than 100 make a new trackpoint
			{
				trackPoints.add(new TrackPoint(geo, new Time(startTime.getTime()+time.getTime()), distFromPrev));
				atIndex++;
				Log.i("GpxFile", "checkTrackPoint - Trackpoint added: " + atIndex);
			}
			onCourse = true;
		}
		
		return onCourse;
	}
	
	/**
	 * Speed is metres per unit of the time argument, so eta comes out in those same units. For
	 * example, 50 m in 10000 ms with 5000 m left gives 0.005 m/ms and an eta of 1000000 ms.
	 */
	public long calculateEta(GeoPoint geo, Time time)
	{	
		if(exists)
		{
			// get distance travelled since last update
			float distTravedSinceLastLoc = Global.getDistance(geo, prevGeo);
			
			// find distance left
			distLeft -= distTravedSinceLastLoc;
			
			if(distTravedSinceLastLoc != 0)
			{
				// find current speed
				float speed = distTravedSinceLastLoc / time.getTime();
				// eta is the distance left divided by the speed
				eta = (long) (distLeft/speed);
			}
			// if distance travelled is zero when location acquired then eta is not changed from the previous value
			
			prevGeo = geo;
			return eta;
		}
		else // if file doesn't exist then eta is still unknown
		{
			return -1;
		}
	}
}
