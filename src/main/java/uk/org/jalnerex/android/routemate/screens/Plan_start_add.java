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

/**
 * This activity is called from the Plan_route_name screen once the user has successfully entered a unique route filename.
 * It accepts from the parent activity a bundle containing the filename, whether a saved route is being loaded,
 * and (when loading) an arraylist called readLocations holding the route steps.
 * The user is expected to enter a name for the starting address and search for it, or skip the start point
 * with the pick button.
 * Once the address is found, the user continues to the Plan_start_time screen; without a start point
 * the user continues to the Plan_end_add screen.
 */

public class Plan_start_add extends Activity {
	
		private Button goToBack, goToNext, search, pick;
		private EditText startAd;
		private Bundle bundle;
		private int idx;
		private GeoLookup gl;
		private ArrayList<String> readLocations;
		private Boolean startPoint, load;
		private String storedAddress;
	
    public void onCreate(Bundle savedInstanceState) {
	    
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_start_add);
        
        /*
         * Retrieve the information from the Bundle saved instance or if this is null 
         * the bundle information passed in as an intent extra, then initialise 
         * internal Boolean variables to false.
         */
    	
		if (savedInstanceState != null) {
			bundle = savedInstanceState.getBundle("SAVED");
		} else {
		    bundle = getIntent().getExtras();
		}
        
		storedAddress = null;
		load = false; startPoint = false;
		
		gl = new GeoLookup(this);
		
		startAd = (EditText)findViewById(R.id.plan_start_ad);
		goToNext = (Button)findViewById(R.id.plan_start_next);
		goToNext.setVisibility(View.INVISIBLE);
        
        /*
         * If a previous address has already been saved, find it and fill it in. 
         * Otherwise start with an empty arraylist called readLocations.
         * We iterate down the list searching for the LOC_TYPE_START step type, which marks the start point.
         * 
         * When there is a LOC_TYPE_START found, the next item is either the address or the string "null",
         * in which case the following two items are the lat/lon points.
         * At this point, we call the GeoLookup class to find the address for the lat/lon pair 
         * and write it in the EditText field as well as enabling the NEXT button.
         */
        
		readLocations = new ArrayList<String>();
        
		// A loaded route arrives as a flat String list in "POINTS", with each step stored as
		// several consecutive items that begin with a numeric step type.
		if (bundle.getBoolean("LOAD") == true) {
		
			load = true;
    		readLocations = bundle.getStringArrayList("POINTS");
			
        	Iterator<String> iter = readLocations.iterator();
            
        	while (iter.hasNext()) {
        		
            	String strIter = iter.next();
            	int iterInt = -1;
            	
            	try {
            		// Items that are not numbers keep -1 and are skipped. This loop walks item by
            		// item, so a non-type item that parses to LOC_TYPE_START would also match.
            		iterInt = Integer.parseInt(strIter);
            	}
            	catch(NumberFormatException e) {
            	}
                
            	if(iterInt == Global.LOC_TYPE_START) {

            		startPoint = true;

    				// After LOC_TYPE_START the next item is the start address. The literal "null" means no
    				// address was kept, and the position is read instead.
    				storedAddress = iter.next();
    				
            		if (storedAddress.contentEquals("null")) {
            			
            			String lat = iter.next();
	    	            String lon = iter.next();
	    	            // GeoPoint takes integer microdegrees, so lat and lon must already be
	    	            // stored as whole numbers, for example "51500000" rather than "51.5".
	    	            GeoPoint myGeo = new GeoPoint(Integer.parseInt(lat), Integer.parseInt(lon));
	    	            String newAddress = gl.coordinateLookup(myGeo);
	    	            // The address shown stands for the stored step.
	    	            storedAddress = newAddress;
        				startAd.setText(newAddress);		
        				
        				// Next is shown only when the reverse lookup produced some text.
        				if (!newAddress.contentEquals("")) {
        					goToNext.setVisibility(View.VISIBLE);
        				} else {
        					goToNext.setVisibility(View.INVISIBLE);	
        				}
        				
        			} else {
        				
        				startAd.setText(storedAddress);
        				
        				goToNext.setVisibility(View.VISIBLE);	
        				
        			}
        		
            		// Only the first start step is used.
            		break;
            	} 
        	}
		}
		

		/*
		 * Set the appropriate onClickListeners for the NEXT and BACK buttons.
		 * When the NEXT button is clicked, the nextScreen method is called, 
		 * and when the BACK button is pressed, RESULT_OK is sent to the parent activity
		 * and the screen is closed.
		 */
		
		goToNext.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			 
				nextScreen();
	         
			}
		});
		
		goToBack = (Button)findViewById(R.id.plan_start_back);
		
		goToBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				setResult(Activity.RESULT_OK);		
	            finish();

			}
		});
		

		/*
		 * If the search button is pressed search for the location using the GeoLookup class, which returns 
		 * FOUND true on finding a result and false on not finding a result.
		 * The success result shows the NEXT button, whilst a failure hides it.
		 * The pick button clears the address and continues without a start point.
		 */
		
		search = (Button)findViewById(R.id.plan_start_add_search);

		search.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		
				Bundle result = gl.locationSearch(startAd.getText().toString());
        		
				if (result.getBoolean("FOUND")) {
					goToNext.setVisibility(View.VISIBLE);
				} else {							
					goToNext.setVisibility(View.INVISIBLE);
				}
			}
		});
		        
		 
    	pick = (Button)findViewById(R.id.plan_start_add_pick);

    	pick.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Clearing the field sends nextScreen down the no-start-point path.
				startAd.setText("");
				nextScreen();
			}
		});

        
        // Display BSL
        
        Button bttn_bsl = (Button)findViewById(R.id.bsl);
        if (Global.SETTING_DISPLAY_BSL){
        	bttn_bsl.setVisibility(View.VISIBLE);

	        bttn_bsl.setOnClickListener(new View.OnClickListener(){
	        	
	        	public void onClick(View v){
	            	Intent i = new Intent(Plan_start_add.this,Video.class);
	            	i.putExtra("VIDEO", Video.VIDEO_PLAN_START_ADD);
	            	startActivity(i);
	        	}
	        });
        }else{
        	bttn_bsl.setVisibility(View.GONE);
        }

    }
    

    public boolean onCreateOptionsMenu(Menu menu) {
        
    	super.onCreateOptionsMenu(menu);
    	
		MenuItem help = menu.add(Menu.NONE, Global.MENU_ITEM_HELP, Menu.CATEGORY_SECONDARY, getResources().getString(R.string.help));
		
        help.setIcon(android.R.drawable.ic_menu_help);
        
        return true;
    }
    

    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean b = false;
    	
        switch (item.getItemId()) {
        
        	case Global.MENU_ITEM_HELP:
        		Intent mIntent = new Intent(this, Plan_startad_help.class);
           	    
           	    startActivity(mIntent);
           	    
           	    b = true;
           	    break;
           	    
        } 
        
        return b;
    }
    
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    	super.onActivityResult(requestCode, resultCode, data);
        
    	if (resultCode == Global.ACT_FINISH) {
    	
	    	switch(requestCode) {
	    			
	    		case Global.ACT_PLAN_START_TIME:
	    				
	    			setResult(Global.ACT_FINISH);         		
	    			finish();
	    			break;
	    			
	    			
    			case Global.ACT_PLAN_END_ADD:
    				setResult(Global.ACT_FINISH);         		
	    			finish();
	    			break;
	    			
	    		
	    		default:
	    	    	break;  
	    	}
    	}
    }
    
    
    private void nextScreen() {
    	
    	/*
    	 * Firstly bundle the extra information from the CHALLENGE variable. 
    	 */
    	
    	Boolean stop = false;
    	
    	Bundle extras = new Bundle();
		Bundle result = new Bundle();
		
		Boolean startChanged = true;
		
		int wpItems = 0;
		
		// Challenge routes carry one extra graphics item per step
		boolean challenge = bundle.getBoolean("CHALLENGE", false);
		if (challenge) {
			// Start step layout: type, address, lat, lon, time, an item added as null, "0", plus
			// "start" on challenge routes. That gives 7 or 8 items; the list is walked in strides
			// of this size.
			wpItems = 8;
        } else {
        	wpItems = 7;
        }
		extras.putBoolean("CHALLENGE", challenge);
		
		
		/*
		 * First check to see whether the currently stored address is the same as
		 * that entered in the textfield and set a boolean accordingly
		 */        
        
		String address_text = startAd.getText().toString();
		
		if (address_text.length() > 0) {

			if (load) {
			
				// If the loaded address is unchanged, the existing start step is kept as it is and
				// no new search is made.
				if (storedAddress != null && address_text.compareTo(storedAddress) == 0) {
				
					startChanged = false;
				
				} else {
				
					// The old start step is removed only once the new address is found, so a
					// failed search leaves it, and the stored address, in place.
					result = gl.locationSearch(address_text);
					ListIterator<String> iter = readLocations.listIterator();
				
					while (result.getBoolean("FOUND") && iter.hasNext()) {
					
						String strIter = iter.next();
						
						// The list must stay step-aligned. Each stride has to land on a numeric
						// type, or parseInt throws NumberFormatException.
						if(Integer.parseInt(strIter) == Global.LOC_TYPE_START) {
							// Removes the old start step, its type plus the wpItems - 1 items
							// after it, before a new one is appended.
							iter.remove();
							for (idx = 1; idx < wpItems; idx++) {
								iter.next();
								iter.remove();
							}
							break;
						}
						for (idx = 1; idx < wpItems; idx++) {
							iter.next();
						}
					}
				}
			}
		
			if (startChanged) {
			
				// This repeats the search, because the Search button result only toggles Next and
				// is not stored. A loaded route has searched above.
				if (!load) {
					result = gl.locationSearch(address_text);
					// A new route holds only this screen's start step, which Next again replaces.
					if (result.getBoolean("FOUND"))
						readLocations.clear();
				}

				if (result.getBoolean("FOUND")) {
				    // The new start step is always appended at the end of readLocations, whatever
				    // position the old one had.
				    readLocations.add(Integer.toString(Global.LOC_TYPE_START));
					readLocations.add(address_text);
		            readLocations.add(result.getString("LAT"));
		            readLocations.add(result.getString("LON"));
					// "null" is the start-time slot, the 5th item, which Plan_start_time fills in.
					readLocations.add("null");
					readLocations.add(null);
					readLocations.add("0");
					// Challenge routes carry an extra graphics item
					if (challenge) {
						readLocations.add("start");
					}
					startPoint = true;
				} else {
					// When the address cannot be found, no screen is opened and the user stays
					// here.
					stop = true;
				}
			}
		} else {
			
			// An empty field means no start point. On a loaded route the existing list, including
			// any old start step, is passed on unchanged.
			startPoint = false;
		
		}
		

		if (!stop) {
		
			if (load) {
				
				/*
				 * If the load boolean is true, an existing route is being edited.
				 * Depending on whether there is a start point (LOC_TYPE_START), send the user to the 
				 * Plan_start_time or the Plan_end_add activity, together with the ArrayList.
				 */
				
				extras.putBoolean("LOAD", true);
				extras.putStringArrayList("POINTS", readLocations);
				extras.putString("CONTACT_NAME", bundle.getString("CONTACT_NAME"));
				extras.putString("FILENAME", bundle.getString("FILENAME"));
				
				if (startPoint) {
				
					Intent mIntent2 = new Intent(this, Plan_start_time.class);
					mIntent2.putExtras(extras);
					// ACT_PLAN_START_TIME and ACT_PLAN_END_ADD are matched in onActivityResult; an ACT_FINISH result from either
					// one closes this screen with ACT_FINISH as well.
					startActivityForResult(mIntent2, Global.ACT_PLAN_START_TIME);

				} else {
				
					Intent mIntent2 = new Intent(this, Plan_end_add.class);
					mIntent2.putExtras(extras);
					startActivityForResult(mIntent2, Global.ACT_PLAN_END_ADD);

				}
				
				
			} else {
			
				if (startPoint) {
										
					/*
					 * Send the data items in the Bundle to the next activity - Plan_start_time.
					 */
					
					extras.putBoolean("LOAD", false);
					extras.putBoolean("STARTEND", true);
					extras.putStringArrayList("POINTS", readLocations);
					extras.putString("FILENAME", bundle.getString("FILENAME"));
					
					Intent mIntent2 = new Intent(this, Plan_start_time.class);
					mIntent2.putExtras(extras);
					startActivityForResult(mIntent2, Global.ACT_PLAN_START_TIME);
				
				} else {
					
					/*
					 * Send the data items in the Bundle to the next activity - Plan_end_add.
					 */
					
					extras.putBoolean("LOAD", false);
					// Without a start point on a new route, "POINTS" is not sent.
					extras.putBoolean("STARTEND", false);
					extras.putString("FILENAME", bundle.getString("FILENAME"));
					
					Intent mIntent2 = new Intent(this, Plan_end_add.class);
					mIntent2.putExtras(extras);
					startActivityForResult(mIntent2, Global.ACT_PLAN_END_ADD);
				
				}
			}	
		}
    }


    protected void onSaveInstanceState(Bundle outState) {
    	
    	super.onSaveInstanceState(outState);
    	// extra is the same Bundle object as bundle, so "ADD" is also written into bundle itself.
    	Bundle extra = bundle;
    	extra.putString("ADD", startAd.getText().toString());
    	outState.putBundle("SAVED", extra);
    	
    }
    

}
