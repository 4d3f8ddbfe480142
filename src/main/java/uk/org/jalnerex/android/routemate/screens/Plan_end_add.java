package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import uk.org.jalnerex.android.routemate.GeoLookup;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

/********************************************************************************************************************
 * 												End address entry screen which can also be used as
 * 												start address screen and following route loading
 * 
 * 												Utilises Geocoding
 * 
 ********************************************************************************************************************/
public class Plan_end_add extends Activity {
	private Boolean startPoint;
	private Bundle bundle;
	private EditText endAd;
	private Button goToNext;
	private Button goToBack;
	private Button search;
	private Button pick;
	private GeoLookup gl;
	private ArrayList<String> readLocations;
	private String storedAddress;
	private Boolean load;
	private int idx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.plan_end_add);

		/** Check if we are coming in as saved instance */
		if (savedInstanceState != null) {
			bundle = savedInstanceState.getBundle("SAVED");
		}  else {
			bundle = getIntent().getExtras();
		}
		
		storedAddress = null;
		load = bundle.getBoolean("LOAD");
		startPoint = bundle.getBoolean("STARTEND");

		gl = new GeoLookup(this);

		endAd = (EditText) findViewById(R.id.plan_end_ad);
		goToNext = (Button) findViewById(R.id.plan_end_next);
		// Next stays hidden until an address has been found.
		goToNext.setVisibility(View.INVISIBLE);

		/** Setup screen to support loading file loading */
		readLocations = new ArrayList<String>();
		// POINTS is only taken when loading or when this screen is the start point; otherwise the
		// list starts empty.
		if (load || startPoint) {
			readLocations = bundle.getStringArrayList("POINTS");
			if (load) {
				// POINTS is a flat list of records; the LOC_TYPE_END record is followed by its address,
				// or the string "null" and then integer latitude and longitude.
				Iterator<String> iterator = readLocations.iterator();
				while (iterator.hasNext()) {
					String strIter = iterator.next();
					int type = -1;
					try {
						type = Integer.parseInt(strIter);
					} catch (NumberFormatException e) {
						//catch isn't integer
					}
					if (type == Global.LOC_TYPE_END) {
						storedAddress = iterator.next();
						// With no stored address the coordinates are reverse geocoded; GeoPoint
						// takes microdegrees, e.g. 51.5 degrees is 51500000.
						if (storedAddress.contentEquals("null")) {
							String lat = iterator.next();
							String lon = iterator.next();
							GeoPoint myGeo= new GeoPoint(Integer.parseInt(lat), Integer.parseInt(lon));
							String newAddress = gl.coordinateLookup(myGeo);
							// The address shown stands for the stored record.
							storedAddress = newAddress;
							endAd.setText(newAddress);

							/** If the geocoding finds an address then we can display the next button */							
							if (!newAddress.contentEquals("")) {
								goToNext.setVisibility(View.VISIBLE);
							}
						} else {
							endAd.setText(storedAddress);
							goToNext.setVisibility(View.VISIBLE);
						}
						// Only the first LOC_TYPE_END record is used.
						break;
					}
				}
			}
		}

		// Text restored after the activity was destroyed replaces the address loaded above.
		if (savedInstanceState != null ) {
			endAd.setText(bundle.getString("ADD"));
		}

		goToNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				nextScreen();
			}
		});

		goToBack = (Button) findViewById(R.id.plan_end_back);
		goToBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				setResult(RESULT_OK);
				finish();
			}
		});

		/**
		 * Button which takes the value in the text entry for end and 
		 * searches for that location
		 */
		search = (Button) findViewById(R.id.plan_end_add_search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Search only decides whether Next is shown; nextScreen searches the address
				// again.
				Bundle gotit = gl.locationSearch(endAd.getText().toString());
				if (gotit.getBoolean("FOUND") == true) {
					goToNext.setVisibility(View.VISIBLE);
				} else {
					goToNext.setVisibility(View.INVISIBLE);
				}
			}
		});

		/**
		 * Button to take the user to the map
		 */
		pick = (Button) findViewById(R.id.plan_end_add_pick);
		pick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the field makes nextScreen take the empty-address path to Plan_contact.
				endAd.setText("");
				nextScreen();
			}
		});
		
		Button bttn_bsl = (Button) findViewById(R.id.bsl);
		if (Global.SETTING_DISPLAY_BSL) {
			bttn_bsl.setVisibility(View.VISIBLE);
			bttn_bsl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent videoIntent = new Intent(Plan_end_add.this, Video.class);
					videoIntent.putExtra("VIDEO", Video.VIDEO_PLAN_END_ADD);
					startActivity(videoIntent);
				}
			});
		} else {
			bttn_bsl.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0,Global.MENU_ITEM_HELP,Menu.CATEGORY_SYSTEM,getResources().getString(R.string.help)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case Global.MENU_ITEM_HELP:
			Intent helpScreen = new Intent(this, Plan_endad_help.class);
			startActivity(helpScreen);
			result = true;
			break;
		}
		return result;
	}


	/********************************************************************************************************************
	 * Catches if the activity is finished and propagates this to this screen
	 *******************************************************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent); 

		// ACT_FINISH from either following screen closes this one too and passes it up.
		if (resultCode == Global.ACT_FINISH){
			switch(requestCode) {
			case Global.ACT_PLAN_END_TIME:
				setResult(Global.ACT_FINISH);
				finish();
				break;
			case Global.ACT_PLAN_CONTACT:
				setResult(Global.ACT_FINISH);
				finish();
				break;
			}
		}
	}
	
	
	/********************************************************************************************************************
	 * Next screen to be run depending on whether the challenge screen has been selected,
	 * whether this screen is being used as the start point or whether a route is being loaded
	 ********************************************************************************************************************/
	private void nextScreen() {
		Bundle extras = new Bundle();
		Intent i;
		Boolean stop = false;
		Boolean next = true;
		Bundle geoAddress = new Bundle();

		/** Work out whether the challenge screen has been toggled on */
		Boolean challenge = bundle.getBoolean("CHALLENGE", false);
		// Each POINTS record is 7 items (marker, address, lat, lon, "null", null, "0"), plus "end"
		// when the challenge is on.
		int wpItems = 7;
		if (challenge) {
			wpItems = 8;
		}
		extras.putBoolean("CHALLENGE", challenge);

		String address_text = endAd.getText().toString();

		/** Store the end point to pass on and pick up further on in device */
		if (address_text.length()>0) {

			Boolean addressUnchanged = false;
			String key;
			if (load) {
				// An edited address is geocoded, and once it is found the old LOC_TYPE_END record is
				// dropped and a new one appended; an unchanged address keeps the old record
				// without geocoding.
				if (!address_text.equals(storedAddress)) {
					geoAddress = gl.locationSearch(address_text);
					ListIterator<String> iterator = readLocations.listIterator();
					while(geoAddress.getBoolean("FOUND") && iterator.hasNext()) {
						key = iterator.next();
						// The walk steps a whole record at a time, so the first item of every
						// record must be numeric and each record exactly wpItems long, e.g.
						// with 7 the loop below consumes the other 6.
						if (Integer.parseInt(key) == Global.LOC_TYPE_END) {
							iterator.remove();
							for (idx = 1; idx < wpItems; idx++) {
								key = iterator.next();
								iterator.remove();
							}
							break;
						} else {
							for (idx = 1; idx < wpItems; idx++) {
								key = iterator.next();
							}
						}
					}
				} else {
					addressUnchanged = true;
				}
			}
			
			if (!addressUnchanged) {
				// A loaded route has searched above.
				if (!load) {
					geoAddress = gl.locationSearch(address_text);
					// A new route holds its start step, if any, then only this screen's end step,
					// which Next again replaces.
					if (geoAddress.getBoolean("FOUND"))
						readLocations.subList(startPoint ? wpItems : 0, readLocations.size()).clear();
				}
				if (geoAddress.getBoolean("FOUND") == true) {
					readLocations.add(Integer.toString(Global.LOC_TYPE_END));
					readLocations.add(address_text);
					readLocations.add(geoAddress.getString("LAT"));
					readLocations.add(geoAddress.getString("LON"));
					readLocations.add("null");
					readLocations.add(null);
					readLocations.add("0");
					if (challenge)
						readLocations.add("end");
				} else {
					// If the address cannot be found nothing is started and the user stays on this
					// screen.
					stop = true;
				}
			}
		} else {
			// An empty address leads to Plan_contact instead of Plan_end_time.
			next = false;
		}

		if (!stop) {
			if (load) {
				/** Take the user to enter the contact when loading a route
				 *  Store the current set of route data */
				extras.putBoolean("LOAD",true);
				extras.putStringArrayList("POINTS", readLocations);
				extras.putString("CONTACT_NAME", bundle.getString("CONTACT_NAME"));
				extras.putString("FILENAME", bundle.getString("FILENAME"));
				
				if (next) {
					i = new Intent(this, Plan_end_time.class);
					i.putExtras(extras);
					startActivityForResult(i,Global.ACT_PLAN_END_TIME);
				} else {
					i = new Intent(this,Plan_contact.class);
					i.putExtras(extras);
					startActivityForResult(i,Global.ACT_PLAN_CONTACT);
				}
			} else {
				if (next) {
					extras.putBoolean("LOAD", false);
					extras.putBoolean("STARTEND", true);
					extras.putStringArrayList("POINTS", readLocations);
					extras.putString("FILENAME", bundle.getString("FILENAME"));
					i = new Intent(this, Plan_end_time.class);
					i.putExtras(extras);
					startActivityForResult(i,Global.ACT_PLAN_END_TIME);
				} else {
					extras.putBoolean("LOAD", false);
					extras.putString("FILENAME", bundle.getString("FILENAME"));
					if (startPoint) {
						extras.putStringArrayList("POINTS", readLocations);
						extras.putBoolean("STARTEND", true);
					} else {
						extras.putBoolean("STARTEND", false);
					}
					i = new Intent(this, Plan_contact.class);
					i.putExtras(extras);
					startActivityForResult(i,Global.ACT_PLAN_CONTACT);
				}
			}
		}
	}


	/********************************************************************************************************************
	 * Action to perform if the activity is to be killed
	 ********************************************************************************************************************/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// tmp is the incoming bundle itself, so LOAD, STARTEND and POINTS are saved with the
		// address and read again by onCreate.
		Bundle tmp = bundle;
		tmp.putString("ADD", endAd.getText().toString());
		outState.putBundle("SAVED", tmp);
	}
}
