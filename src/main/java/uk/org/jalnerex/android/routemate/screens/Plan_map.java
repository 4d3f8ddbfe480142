/*
 * Runs a map screen for planning a route: it shows route points on a rotatable map, follows GPS
 * position and compass heading, and saves the finished route to a text file, plus a JSON file in
 * challenge mode. All points live in the mapLocations list, which is handed to the overlay and the
 * location listener. Points pass to and from other screens as a flat list of strings with one
 * record per point, written by getLocStringArray and parsed in onCreate and onActivityResult.
 * onCreate must run first, since the menu, result and dialog handlers use the map view, controller
 * and list it sets up.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.GeoLookup;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.ImageToast;
import uk.org.jalnerex.android.routemate.MapLocations;
import uk.org.jalnerex.android.routemate.MapLocationsOverlay;
import uk.org.jalnerex.android.routemate.MyLocationListener;
import uk.org.jalnerex.android.routemate.MySensorListener;
import uk.org.jalnerex.android.routemate.R;
import uk.org.jalnerex.android.routemate.RotateableMapView;

public class Plan_map extends MapActivity {

	private RotateableMapView mapView;
	private MapController mc;
	private MapLocationsOverlay overlay;
	private List<MapLocations> mapLocations;
	/**
	 * Holds the launch extras on a fresh start, or the "SAVED" bundle on recreation;
	 * onSaveInstanceState writes back into this same object.
	 */
	private Bundle bundle;
	private GeoPoint myGeo;
	private LocationManager myLocMan;
	private LocationListener myLocListener;
	private GeoLookup gl;
	private SensorManager mySensorManager;
	private MySensorListener mySensorListener;
	/**
	 * Seeded from loaded start and end points; onCreateDialog uses them as the time picker's
	 * starting value and fills a null one with the current time.
	 */
	private Time startTime;
	private Time endTime;
	/**
	 * Taken from the "CHALLENGE" extra; when true, every string record carries an extra icon
	 * field, so the writer and all parsers must agree on it.
	 */
	private boolean fancyIcons = false;

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.plan_map );

		Log.i( "COMPASS_TEST", "Plan_map onCreate" );

		// After recreation the saved bundle carries POINTS and STARTEND, so the loading branch
		// below rebuilds the same points.
		if ( savedInstanceState == null ) {
			bundle = getIntent().getExtras();
		}
		else { // Retrieve saved bundle
			bundle = savedInstanceState.getBundle( "SAVED" );
		}

		fancyIcons = bundle.getBoolean( "CHALLENGE", false );

		// Set up the Route Mapview
		mapView = (RotateableMapView) findViewById( R.id.plan_mapview );
		mapView.setKeepScreenOn( true );
		mc = mapView.getController(); // Get a controller.

		// Add an overlay
		overlay = new MapLocationsOverlay(this, getMapLocations(), Global.ACT_PLAN, null, 0, fancyIcons );
		mapView.getOverlays().add(overlay);

		// Create geo lookup class
		this.gl = new GeoLookup( this );

		// Initialise location service if available
		myLocMan = (LocationManager) getSystemService(LOCATION_SERVICE);

		// First, check if GPS is enabled
		boolean enabled = myLocMan.isProviderEnabled( LocationManager.GPS_PROVIDER );
		// The dialog only offers the location settings screen; location updates are requested
		// below either way.
		if ( enabled == false ) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setIcon(R.drawable.satellite);
		    builder.setTitle(R.string.gps_alert);
		    builder.setMessage(R.string.gps_alert_text);
		    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// Try the settings menu
		            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
		            startActivity(intent);
		        }
		    });
		    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        }
		    });
		    builder.setCancelable(true);
		    AlertDialog alert = builder.create();
		    alert.show();
		}

		// Attempt to request location updates from the LoctionListener
		myLocListener = new MyLocationListener( mapView, overlay, getMapLocations(), Global.ACT_PLAN );
		// A minimum time and distance of 0 asks for updates as often as the GPS provider gives
		// them.
		myLocMan.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, myLocListener);

		// Create a listener to detect the compass rotation changes
		mySensorListener = new MySensorListener( mapView, overlay );
		mySensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );
		final Sensor mySensor = mySensorManager.getDefaultSensor( Sensor.TYPE_ORIENTATION );
		mySensorManager.registerListener( mySensorListener, mySensor, SensorManager.SENSOR_DELAY_UI );

		// The view and the sensor listener get the same rotate flag so that drawing and heading
		// handling stay in step; ACT_MAP_MODE sets both together in the same way.
		mapView.setRotation( bundle.getBoolean( "ROTATE", false ) );
		mySensorListener.setRotation( bundle.getBoolean( "ROTATE", false ) );

		// If the user wants to load a pre-existing set of points
		if ( bundle.getBoolean( "LOAD" ) == true || bundle.getBoolean( "STARTEND" ) == true ) {
			List<String> readLocations = bundle.getStringArrayList( "POINTS" );

			int loc_type;
			String loc_title;
			String loc_lat;
			String loc_lon;
			String loc_time;
			Time loc_time_obj;
			String loc_pic;
			String loc_icon = "";
			int loc_pos;

			Iterator<String> iterator = readLocations.iterator();
			while ( iterator.hasNext() ) {
				loc_type = Integer.parseInt( iterator.next() );
				loc_title = iterator.next();
				loc_lat = iterator.next();
				loc_lon = iterator.next();
				// Coordinates are integer microdegrees, so "51500000" and "-120000" give 51.5 and
				// -0.12 degrees.
				myGeo = new GeoPoint( Integer.parseInt( loc_lat ), Integer.parseInt( loc_lon ) );
				loc_time = iterator.next();
				// The literal "null" marks a point with no time; other values are "H:M", and ":00"
				// is added so Time.valueOf gets hours, minutes and seconds.
				if ( loc_time.compareTo("null") != 0 )
					loc_time_obj = Time.valueOf( loc_time + ":00" );
				else
					loc_time_obj = null;
				loc_pic = iterator.next();
				loc_pos = Integer.parseInt( iterator.next() );
				if ( fancyIcons == true )
					loc_icon = iterator.next();

				// Add this point to the list of points
				getMapLocations().add( new MapLocations( loc_type, loc_title, myGeo, loc_time_obj, loc_pic, loc_pos, loc_icon ) );

				// If several start points are loaded, the last one sets the zoom target and
				// startTime.
				if ( loc_type == Global.LOC_TYPE_START ) { // Start Point
					// Found a start point - so zoom to that position
					mc.animateTo(myGeo);
					mc.setZoom(17);

					startTime = loc_time_obj;
				}
				else if ( loc_type == Global.LOC_TYPE_END ) { // End Point
					endTime = loc_time_obj;
				}
			}
		}

		// Zoom in button
		final Button btnZoomIn = (Button) findViewById(R.id.plan_map_btnZoomIn);
		btnZoomIn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v)
					{
						mc.zoomIn();
					}
				});

		// Zoom out button
		final Button btnZoomOut = (Button) findViewById(R.id.plan_map_btnZoomOut);
		btnZoomOut.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v)
					{
						mc.zoomOut();
					}
				});
	}

	/**
	 * Creates the list on first use. Code that reads the mapLocations field directly relies on
	 * onCreate having already called this.
	 */
	public List<MapLocations> getMapLocations() {
		if ( mapLocations == null ) {
			mapLocations = new ArrayList<MapLocations>();
		}
		return mapLocations;
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		super.onCreateOptionsMenu( menu );
		
		// Each item id is one of the Global constants that onOptionsItemSelected switches on.
		menu.add( Menu.NONE, Global.MENU_ITEM_MODE, Menu.CATEGORY_SECONDARY, getResources().getString(R.string.mapmode) ).setIcon( android.R.drawable.ic_menu_mapmode );
		menu.add( Menu.NONE, Global.MENU_ITEM_ME, Menu.CATEGORY_SECONDARY, getResources().getString(R.string.find_me) ).setIcon( android.R.drawable.ic_menu_mylocation );
		menu.add( Menu.NONE, Global.MENU_ITEM_POINT_ORDER, Menu.CATEGORY_SECONDARY, getResources().getString(R.string.point_order) ).setIcon( android.R.drawable.ic_menu_myplaces );
		menu.add( Menu.NONE, Global.MENU_ITEM_SEARCH, Menu.CATEGORY_SECONDARY, getResources().getString(R.string.search) ).setIcon( android.R.drawable.ic_menu_search );
		menu.add( Menu.NONE, Global.MENU_ITEM_HELP, Menu.CATEGORY_SECONDARY, getResources().getString(R.string.help) ).setIcon( android.R.drawable.ic_menu_help );
		menu.add( Menu.NONE, Global.MENU_ITEM_DONE, Menu.CATEGORY_SECONDARY, getResources().getString(R.string.done) ).setIcon( android.R.drawable.ic_menu_close_clear_cancel );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		switch ( item.getItemId() ) {
		// Sends the current points in string form; the reordered list comes back as request
		// ACT_PLAN_POS.
		case Global.MENU_ITEM_POINT_ORDER: // Point order
			Intent iPointOrder;
			Bundle orderExtras = new Bundle();
			orderExtras.putStringArrayList( "POINTS", this.getLocStringArray() );
			orderExtras.putBoolean( "CHALLENGE", fancyIcons );
			iPointOrder = new Intent( this, Plan_map_pointinfo_position.class );
			iPointOrder.putExtras( orderExtras );
			startActivityForResult( iPointOrder, Global.ACT_PLAN_POS );
			return true;
		// Passes the current satellite and rotate state so the mode screen can show them; its
		// choice comes back as ACT_MAP_MODE.
		case Global.MENU_ITEM_MODE: // Map mode selection
			Intent iMapMode;
			Bundle bundleMode;
			bundleMode = new Bundle();
			bundleMode.putBoolean( "SAT", mapView.isSatellite() );
			bundleMode.putBoolean( "ROTATE", mapView.isRotate() );
			iMapMode = new Intent( this, Map_mode.class );
			iMapMode.putExtras( bundleMode );
			startActivityForResult( iMapMode, Global.ACT_MAP_MODE );
			return true;
		case Global.MENU_ITEM_ME: // Find my location
			// This zooms to the first point of type LOC_TYPE_PERSON. If there is no such point, nothing
			// happens.
			Iterator<MapLocations> iterator = mapLocations.iterator();
			while ( iterator.hasNext() ) {
				MapLocations myLoc = iterator.next();
				if ( myLoc.getType() == Global.LOC_TYPE_PERSON ) {
					// Found my location - so zoom to that position
					mc.animateTo( myLoc.getPoint() );
					mc.setZoom( 17 );
					break;
				}
			}
			return true;
		// The chosen place comes back as ACT_SEARCH with latitude and longitude in degrees.
		case Global.MENU_ITEM_SEARCH: // Search function
			Intent iSearch;
			iSearch = new Intent( this, Map_search.class );
			startActivityForResult( iSearch, Global.ACT_SEARCH );
			return true;
		case Global.MENU_ITEM_HELP: // Help
			Intent i = new Intent( this, Plan_map_help.class );
			startActivity( i );
			return true;
		case Global.MENU_ITEM_DONE:
			create_dialog();
			return true;

		}
		// Unknown ids return false so the framework can handle them.
		return false;
	}

	/**
	 * Asks whether to save before leaving. "No" sets the result to ACT_FINISH and closes without
	 * saving. LOAD and FILENAME are read from the launch intent, not from the restored bundle.
	 */
	private void create_dialog() {
		AlertDialog.Builder builder;
		AlertDialog alert;

		builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.save);
		builder.setMessage(R.string.saverq);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A new route saves under the FILENAME it was opened with. A loaded route asks
				// whether to overwrite that file or pick a new name, which comes back as request
				// ACT_MAP_SAVE.
				if ( getIntent().getExtras().getBoolean("LOAD") == false ) {
					// Brand new route
					saveRoute(getIntent().getExtras().getString("FILENAME"));
				}
				else {
					// Loaded a pre-existing route
					AlertDialog.Builder builder = new AlertDialog.Builder(Plan_map.this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle(R.string.save);
					builder.setMessage(R.string.save_new_name_q);
					builder.setPositiveButton(R.string.save_same_name, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							saveRoute(getIntent().getExtras().getString("FILENAME"));	
						}
					});
					builder.setNegativeButton(R.string.save_new_name, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent i;
							i = new Intent( Plan_map.this, Plan_map_save.class );
							startActivityForResult( i, Global.ACT_MAP_SAVE );
						}
					});
					builder.setCancelable(true);
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setResult(Global.ACT_FINISH);
				finish();
			}
		});
		builder.setCancelable(true);
		alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		super.onActivityResult( requestCode, resultCode, intent );
		// Cancelled results are ignored; every handled case expects extras to be present.
		if ( resultCode == RESULT_OK ) {
			Bundle extras;
			extras = intent.getExtras();			
			switch ( requestCode ) {
			case Global.ACT_MAP_SAVE:
				// Save under a new name
				saveRoute(extras.getString("FILENAME"));
				break;
			// The returned records replace the whole list. Unlike onCreate, a null time entry is
			// also treated as no time.
			case Global.ACT_PLAN_POS: // Point order
				// Delete all existing points
				getMapLocations().clear();
				// Set up a list
				List<String> readLocations = extras.getStringArrayList( "POINTS" );

				int loc_type;
				String loc_title;
				String loc_lat;
				String loc_lon;
				String loc_time;
				Time loc_time_obj;
				String loc_pic;
				int loc_pos;

				ListIterator<String> iter = readLocations.listIterator();
				while ( iter.hasNext() ) {
					loc_type = Integer.parseInt( iter.next() );
					loc_title = iter.next();
					loc_lat = iter.next();
					loc_lon = iter.next();
					GeoPoint myGeo = new GeoPoint( Integer.parseInt( loc_lat ), Integer.parseInt( loc_lon ) );
					loc_time = iter.next();
					if ( loc_time != null ) {
						if ( loc_time.compareTo("null") != 0 )
							loc_time_obj = Time.valueOf( loc_time + ":00" );
						else
							loc_time_obj = null;
					}
					else
						loc_time_obj = null;
					loc_pic = iter.next();
					loc_pos = Integer.parseInt( iter.next() );
					String loc_icon = "";
					if ( fancyIcons == true )
						loc_icon = iter.next();

					// Add this point to the list of points
					getMapLocations().add( new MapLocations( loc_type, loc_title, myGeo, loc_time_obj, loc_pic, loc_pos, loc_icon ) );
				}
				break;
			// "POINT" replaces the list from the INFO bundle. "START" and "END" open a time picker
			// whose listener places that point at the map centre. Any other value only redraws.
			case Global.ACT_MAP_POINT_MENU: // Point Info
				if ( extras.getString( "SET" ).compareTo( "POINT" ) == 0 ) {
					getMapLocations().clear();
					Bundle pointExtras = extras.getBundle("INFO");
					List<String> locations = pointExtras.getStringArrayList("POINTS");
					iter = locations.listIterator();
					while ( iter.hasNext() ) {
						loc_type = Integer.parseInt( iter.next() );
						loc_title = iter.next();
						// Java evaluates arguments left to right, so the first next() gives the
						// latitude and the second gives the longitude.
						GeoPoint geo = new GeoPoint( Integer.parseInt( iter.next() ), Integer.parseInt( iter.next() ) );
						loc_time = iter.next();
						if ( loc_time != null ) {
							if ( loc_time.compareTo("null") != 0 )
								loc_time_obj = Time.valueOf( loc_time + ":00" );
							else
								loc_time_obj = null;
						}
						else
							loc_time_obj = null;
						loc_pic = iter.next();
						loc_pos = Integer.parseInt( iter.next() );

						String icon = "";
						if ( fancyIcons == true )
							icon = iter.next();

						// Add this point to the list of points
						getMapLocations().add( new MapLocations( loc_type, loc_title, geo, loc_time_obj, loc_pic, loc_pos, icon ) );
					}

				}
				else if ( extras.getString( "SET" ).compareTo( "START" ) == 0 ) {
					showDialog(Global.START_TIME_DIALOG_ID);
				}
				else if ( extras.getString( "SET" ).compareTo( "END" ) == 0 ) {
					showDialog(Global.END_TIME_DIALOG_ID);
				}
				mapView.invalidate();
				break;
			// "DEL" removes every point whose E6 coordinates exactly match LAT and LON, so all
			// points stacked on that spot go. It then closes the gap in the position numbers left
			// at POS.
			case Global.ACT_MAP_HIT_POINT_MENU: // Point hit (delete or edit)
				if ( extras.getString( "HIT" ).compareTo( "DEL" ) == 0 ) {
					Iterator<MapLocations> iterator = mapLocations.iterator();
					while ( iterator.hasNext() ) {
						MapLocations currLoc = iterator.next();
						if ( currLoc.getPoint().getLatitudeE6() == extras.getBundle("INFO").getInt( "LAT" ) &&
								currLoc.getPoint().getLongitudeE6() == extras.getBundle("INFO").getInt( "LON" ) ) {
							iterator.remove();
						}
					}
					this.adjustPosNo( extras.getBundle("INFO").getInt( "POS" ) );
				}
				// "EDIT" rebuilds the whole list from the edited records, in the same way as
				// "POINT".
				if ( extras.getString( "HIT" ).compareTo( "EDIT" ) == 0 ) {
					getMapLocations().clear();
					Bundle pointExtras = extras.getBundle("INFO");
					List<String> locations = pointExtras.getStringArrayList("POINTS");
					iter = locations.listIterator();
					while ( iter.hasNext() ) {
						loc_type = Integer.parseInt( iter.next() );
						loc_title = iter.next();
						GeoPoint geo = new GeoPoint( Integer.parseInt( iter.next() ), Integer.parseInt( iter.next() ) );
						loc_time = iter.next();
						if ( loc_time != null ) {
							if ( loc_time.compareTo("null") != 0 )
								loc_time_obj = Time.valueOf( loc_time + ":00" );
							else
								loc_time_obj = null;
						}
						else
							loc_time_obj = null;
						loc_pic = iter.next();
						loc_pos = Integer.parseInt( iter.next() );

						String icon = "";
						if ( fancyIcons == true )
							icon = iter.next();

						// Add this point to the list of points
						getMapLocations().add( new MapLocations( loc_type, loc_title, geo, loc_time_obj, loc_pic, loc_pos, icon ) );
					}
				}
				mapView.invalidate();
				break;
			case Global.ACT_SEARCH: // Map search function
				// Degrees are scaled to microdegrees and the cast drops the fraction, so 51.5
				// becomes 51500000. The zoom is then set one level below the maximum.
				GeoPoint p = new GeoPoint( (int) ( extras.getDouble( "LAT" ) * 1E6 ),
						(int) ( extras.getDouble( "LON" ) * 1E6 ) );
				this.mc.animateTo( p );
				int zoomlevel = mapView.getMaxZoomLevel();
				this.mc.setZoom( zoomlevel - 1 );
				break;
			case Global.ACT_MAP_MODE: // Map mode change
				// A MODE other than "MAP" or "SAT" leaves the satellite setting as it is.
				if ( extras.getString( "MODE" ).compareTo( "MAP" ) == 0 ) {
					mapView.setSatellite( false );
				}
				else if ( extras.getString( "MODE" ).compareTo( "SAT" ) == 0 ) {
					mapView.setSatellite( true );				
				}
				if ( extras.getBoolean( "ROTATE" ) == true ) {
					mapView.setRotation( true );
					mySensorListener.setRotation( true );
				}
				else {
					mapView.setRotation( false );
					mySensorListener.setRotation( false );
				}
				mapView.invalidate();
				break;
			}
		}
	}

	/**
	 * Lowers by one the position of every point whose position is greater than the removed one.
	 * For example, after deleting position 1 from 0,1,2,3, the point at 2 becomes 1 and the point
	 * at 3 becomes 2. Each such point is replaced with a new MapLocations through the iterator's
	 * set().
	 */
	protected void adjustPosNo( int position ) {
		ListIterator<MapLocations> incIterator = mapLocations.listIterator();
		while ( incIterator.hasNext() ) {
			MapLocations incLoc = incIterator.next();
			if ( incLoc.getPos() > position )
				incIterator.set( new MapLocations( incLoc.getType(), incLoc.getTitle(),
						incLoc.getPoint(), incLoc.getTime(), incLoc.getPicture(), incLoc.getPos() - 1, incLoc.getIcon() ) );
		}
	}

	/**
	 * Saves only if the name is free or is the loaded route's own name. For example, a loaded
	 * "walk" may be saved as "walk", but saving as "park" when park.route exists shows the
	 * name_exists toast.
	 */
	protected void saveRoute( String file_name ) {
		String file_string;
		Toast toast;
		ImageView view;

		boolean exists = false;
		if ( FileOperations.doesFileExist( this, file_name + ".route" ) == true ) {
			if ( getIntent().getExtras().getBoolean( "LOAD" ) == true ) {
				if ( file_name.compareTo( getIntent().getExtras().getString("FILENAME") ) != 0 ) {
					// Trying for a different name
					exists = true;
				}
			}
			else
				// Brand new route
				exists = true;
		}
		else
			exists = false; // Filename does not exist

		// A route can be saved only if it has both a start point (LOC_TYPE_START) and an end point (LOC_TYPE_END).
		if ( exists == false ) {
			// Now check we have a Start and End Point!
			Iterator<MapLocations> iter = mapLocations.iterator();
			Boolean start = false;
			Boolean end = false;
			while ( iter.hasNext() ) {
				MapLocations loc = iter.next();
				if ( loc.getType() == Global.LOC_TYPE_START )
					start = true;
				if ( loc.getType() == Global.LOC_TYPE_END )
					end = true;
			}
			// The .route text is an empty line, the contact name, then 7 lines for each point that
			// is not a person: type, title, latitude E6, longitude E6, time as unpadded "H:M"
			// (9:05 becomes "9:5") or "null", picture and position. Icons are not written to this
			// file.
			if ( start == true && end == true ) {
				// Found Start and End
				file_string = "";
				file_string += "\n";
				file_string += bundle.getString( "CONTACT_NAME" ) + "\n";
				Iterator<MapLocations> iterator = mapLocations.iterator();
				while ( iterator.hasNext() ) {
					MapLocations location = iterator.next();
					if ( location.getType() != Global.LOC_TYPE_PERSON ) {
						file_string += Integer.toString( location.getType() ) + "\n";
						file_string += location.getTitle() + "\n";
						file_string += Integer.toString( location.getPoint().getLatitudeE6() ) + "\n";
						file_string += Integer.toString( location.getPoint().getLongitudeE6() ) + "\n";
						if ( location.getTime() != null )
							file_string += location.getTime().getHours() + ":" + location.getTime().getMinutes() + "\n";
						else
							file_string += "null\n";
						file_string += location.getPicture() + "\n";
						file_string += Integer.toString( location.getPos() ) + "\n";
					}
				}
				FileOperations.saveInternal( this, file_name + ".route", file_string );

				// Challenge mode also writes a .json file with indent 4, where each waypoint sits
				// at the array index given by its position. JSONArray.put(index, value) fills any
				// skipped indices with null and overwrites a waypoint that has the same position.
				if ( bundle.getBoolean( "CHALLENGE", false ) == true ) {
					try {
						JSONObject json = new JSONObject();
						json.put("name", file_name);
						json.put("contact", bundle.getString( "CONTACT_NAME" ));

						iterator = mapLocations.iterator();

						JSONArray jsonArray = new JSONArray();
						JSONObject jsonObject, final_waypoint = null;
						MapLocations location;
						while ( iterator.hasNext() ) {
							location = iterator.next();
							if ( location.getType() != Global.LOC_TYPE_PERSON ) {
								jsonObject = new JSONObject();
								jsonObject.put("type", location.getType());
								jsonObject.put("title", location.getTitle());
								jsonObject.put("lat", location.getPoint().getLatitudeE6());
								jsonObject.put("lng", location.getPoint().getLongitudeE6());

								// JSONObject.put with a null value stores no key, so a point
								// without a time has no "time" field.
								String time = null;
								if ( location.getTime() != null )
									time = location.getTime().getHours() + ":" + location.getTime().getMinutes();
								jsonObject.put("time", time);

								jsonObject.put("image", location.getPicture());
								jsonObject.put("icon", location.getIcon());

								// The end point is appended last, after all other waypoints
								if ( jsonObject.getInt("type") == Global.LOC_TYPE_END ) {
									final_waypoint = jsonObject;
									continue;
								}

								int idx = location.getPos();
								jsonObject.put("idx", idx);

								jsonArray.put(idx, jsonObject);
							}
						}
						// final_waypoint is never null here, because the start and end check above
						// proved that an end point exists.
						final_waypoint.put("idx", jsonArray.length());
						jsonArray.put(final_waypoint);

						json.put("waypoints", jsonArray);

						FileOperations.saveInternal(this, file_name + ".json", json.toString(4));
						Log.d( this.getLocalClassName(), "saveRoute - json:" + json.toString(4));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Log.w( this.getLocalClassName(), "saveRoute - NumberFormatException " + e.getMessage());
					} catch (JSONException e) {
						e.printStackTrace();
						Log.w( this.getLocalClassName(), "saveRoute - JSONException " + e.getMessage());
					}
				}

				// The result is ACT_FINISH whether or not the JSON step failed.
				this.setResult( Global.ACT_FINISH );
				finish();
			}
			else {			
				// Without both a start and an end point, the screen stays open and shows the
				// set_start_end error.
				toast = Toast.makeText(Plan_map.this, R.string.set_start_end, Toast.LENGTH_LONG );
				view = new ImageView( this );
				view.setImageResource( R.drawable.error );
				new ImageToast( toast, view ).show();
			}
		}
		else {
			// File exists, so display an error
			toast = Toast.makeText(Plan_map.this, getResources().getString( R.string.name_exists ), Toast.LENGTH_LONG);
			view = new ImageView( this );
			view.setImageResource(R.drawable.error);
			new ImageToast( toast, view ).show();
		}
	}

	/**
	 * MapActivity requires this method; false says that no route directions are being shown.
	 */
	protected boolean isRouteDisplayed() { return false; }

	/**
	 * Builds a 24-hour time picker starting from the stored start or end time, or from the current
	 * time when none is stored. Returns null for any other id.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Calendar c = Calendar.getInstance();
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);
		Time time = new Time( hours, minutes, seconds );

		TimePickerDialog dialog = null;
		switch (id) {
		case Global.END_TIME_DIALOG_ID:
			if ( endTime == null ) {
				endTime = time;
			}
			dialog = new TimePickerDialog( Plan_map.this, mEndTimeSetListener, endTime.getHours(), endTime.getMinutes(), true );
			break;
		case Global.START_TIME_DIALOG_ID:
			if ( startTime == null ) {
				startTime = time;
			}
			dialog = new TimePickerDialog( Plan_map.this, mStartTimeSetListener, startTime.getHours(), startTime.getMinutes(), true );
			break;
		}
		return dialog;
	}

	/**
	 * When a start time is picked, it removes any existing start points, adds one at the map
	 * centre with position 0, opens the alarm days screen with TIME and FILENAME, and redraws.
	 */
	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String closestPostC = null;
				// Attempt to find nearest post code
				try {
					// The title comes from the lookup at the map centre. An empty result becomes
					// the start_address text, and if the lookup throws one of the caught
					// exceptions the title stays null.
					closestPostC = gl.coordinateLookup(mapView.getMapCenter());
					if (!"".equals(closestPostC)){
					} else{
						closestPostC = getString(R.string.start_address);
					}
				} catch (IllegalArgumentException e1) {
				} catch (IndexOutOfBoundsException e1) {
				}
				// Delete any existing point
				Iterator<MapLocations> iterator = mapLocations.iterator();
				while ( iterator.hasNext() ) {
					MapLocations location = iterator.next();
					if ( location.getType() == Global.LOC_TYPE_START ) {
						iterator.remove();
					}
				}
				Time time = new Time( hourOfDay, minute, 0 );
				getMapLocations().add( new MapLocations( Global.LOC_TYPE_START, closestPostC, mapView.getMapCenter(), time, null, 0 ) );
				Intent i = new Intent( Plan_map.this, Plan_alarm_days.class );
				// TIME is sent unpadded as hours and minutes, so 7:05 is sent as "7:5".
				i.putExtra("TIME", time.getHours() + ":" + time.getMinutes());
				i.putExtra("FILENAME", bundle.getString("FILENAME"));
				startActivity( i );
				mapView.invalidate();
			}
		};

	/**
	 * Works like the start listener but for the end point: it replaces any end points with one at
	 * the map centre and opens no other screen.
	 */
	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String closestPostC = null;
				// Attempt to find nearest post code
				try {
					closestPostC = gl.coordinateLookup(mapView.getMapCenter());
					if (!"".equals(closestPostC)){
					} else{
						closestPostC = getString(R.string.end_address);
					}
				} catch (IllegalArgumentException e1) {
				} catch (IndexOutOfBoundsException e1) {
				}
				// Delete any existing point
				Iterator<MapLocations> iterator = mapLocations.iterator();
				while ( iterator.hasNext() ) {
					MapLocations location = iterator.next();
					if ( location.getType() == Global.LOC_TYPE_END ) {
						iterator.remove();
					}
				}
				Time time = new Time( hourOfDay, minute, 0 );
				getMapLocations().add( new MapLocations( Global.LOC_TYPE_END, closestPostC, mapView.getMapCenter(), time, null, 0 ) );
				mapView.invalidate();
			}
		};

		/**
		 * Writes the record format that onCreate and onActivityResult parse. Person points are
		 * included here, unlike in saveRoute. For example, a point with no time gives
		 * "3","Park","51500000","-120000","null", picture, "2", plus the icon when fancyIcons is
		 * set.
		 */
		private ArrayList<String> getLocStringArray() {
			ArrayList<String> readLocations = new ArrayList<String>();

			Iterator<MapLocations> iter = mapLocations.iterator();
			while ( iter.hasNext() ) {
				MapLocations loc = iter.next();
				readLocations.add( String.valueOf( loc.getType() ) );
				readLocations.add( loc.getTitle() );
				readLocations.add( String.valueOf( loc.getPoint().getLatitudeE6() ) );
				readLocations.add( String.valueOf( loc.getPoint().getLongitudeE6() ) );
				if ( loc.getTime() != null )
					readLocations.add( String.valueOf( loc.getTime().getHours() + ":" + loc.getTime().getMinutes() ) );
				else
					readLocations.add( "null" );
				readLocations.add( loc.getPicture() );
				readLocations.add( String.valueOf( loc.getPos() ) );
				if ( fancyIcons == true )
					readLocations.add(loc.getIcon());
			}

			return readLocations;
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState( outState );

			// This is the same object as the field, not a copy, so these keys also stay in the
			// activity's own bundle.
			Bundle saveBundle = bundle;

			// Setting STARTEND makes onCreate reload POINTS after recreation, even for a route
			// that was not loaded from a file.
			if ( mapLocations.size() > 0 )
				saveBundle.putBoolean( "STARTEND", true );

			saveBundle.putStringArrayList( "POINTS", this.getLocStringArray() );
			saveBundle.putBoolean( "ROTATE", mapView.isRotate() );
			saveBundle.putBoolean( "CHALLENGE", fancyIcons );

			outState.putBundle( "SAVED", saveBundle );
		}

		@Override
		protected void onDestroy() {
			// Make sure we don't leak activity references
			mapView = null;
			mc = null;
			this.overlay = null;
			// Location updates and the sensor listener are removed before their managers are set
			// to null, since each removal call needs its manager.
			myLocMan.removeUpdates( this.myLocListener );
			myLocMan = null;
			myLocListener = null;
			mySensorManager.unregisterListener( mySensorListener );
			mySensorManager = null;
			mySensorListener = null;
			mapLocations.clear();
			mapLocations = null;
			super.onDestroy();
		}

}
