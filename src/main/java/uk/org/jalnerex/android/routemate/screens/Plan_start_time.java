package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

/**
 * This activity is called from the Plan_start_add screen once the user has entered an accepted starting point for this route.  
 * It accepts from the parent activity a bundle containing information - the filename, whether a saved route is being loaded, 
 * and an arraylist called readLocations holding the route steps.
 * The user is expected to enter a start time for the start point of this route, using a time picker.
 * Once all the appropriate items are set, the user can continue to the Plan_end_add screen.
 */
	
public class Plan_start_time extends Activity {
	
	private Button goToNext, goToBack;
	private TimePicker startTime;
	private Bundle bundle;
	private String strIter, strdTime, strTime;
	private int idx;
	private Boolean startPoint, load;
	private ArrayList<String> readLocations;
	
    public void onCreate(Bundle savedInstanceState) {
	    
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_start_time);
        
        /*
         * Initialise internal Boolean variables to false, then retrieve the information from the Bundle saved instance.
         */
        
        strdTime = null;
        load = false; startPoint = false;
        
        startTime = (TimePicker) findViewById(R.id.plan_start_time_pick);
        startTime.setIs24HourView(true);
        
        if (savedInstanceState != null) {
			bundle = savedInstanceState.getBundle("SAVED");
			// The time picked before the alarm screen opened, which nextScreen writes.
			strTime = bundle.getString("TIME");
		} else {
		    bundle = getIntent().getExtras();
		}
        
        readLocations = bundle.getStringArrayList("POINTS");

        /*
         * When a saved route is loaded, we iterate down the arraylist readLocations searching for 
         * the value LOC_TYPE_START, the step type of the start point.
         * 
         * When it is found, the holding string strdTime is filled with the stored start time 
         * (the 5th item of the step), and the time picker is set to it unless it is "null".
         * 
         * There is also a boolean set to true when we have passed LOC_TYPE_START.
         */
        
		boolean challenge = bundle.getBoolean("CHALLENGE", false);
		int wpItems = 0;
		if (challenge) {
			wpItems = 8;
        } else {
        	wpItems = 7;
        }
        
    	if (bundle.getBoolean("LOAD") == true) {

			load = true;
    	    
	    	Iterator<String> iter = readLocations.iterator();
	        
	    	while (iter.hasNext()) {
	    		
	        	strIter = iter.next();
	            
	        	if(Integer.parseInt(strIter) == Global.LOC_TYPE_START) {

	        		// Skips address, lat and lon; the next item is the stored start time, the 5th
	        		// item of the step.
	        		for (idx = 1; idx < 4; idx++) {
	        			iter.next();
	        		}
	        		
	            	strdTime = iter.next();
	            	
		        	if (strdTime.compareTo("null") != 0) {
		        		
	        		    // Time.valueOf expects hh:mm:ss, so seconds are appended. A stored "9:05"
	        		    // becomes "9:05:00".
	        		    Time myTime24 = Time.valueOf(strdTime + ":00");
	        		    startTime.setCurrentHour(myTime24.getHours());
	        		    startTime.setCurrentMinute(myTime24.getMinutes());        		    
		        	}
					
		    		// Skips the two items after the time. The challenge-only 8th item is left
		    		// unread, which does not matter because the loop breaks here.
		    		for (idx = 1; idx < 3; idx++) {
		    			iter.next();
		    		}
					
	        		startPoint = true;
	        		break;
	        	}
	        	// Steps other than the start step are skipped whole, in strides of 7 or 8 items.
	        	for (idx = 1; idx < wpItems; idx++) {
	    			iter.next();
	    		}
	    	}
    	} else {
    		// For a new route, "null" never equals a picked time, so nextScreen always writes the
    		// time.
    		strdTime = "null";	
    	}
    	
		/*
		 * Set the appropriate onClickListeners for the NEXT and BACK buttons.
		 * When the NEXT button is clicked, the Plan_alarm_days screen is opened and
		 * nextScreen is called once it returns RESULT_OK; when the BACK button is pressed, 
		 * RESULT_OK is sent to the parent activity and the screen is closed.
		 */
    	
    	goToNext = (Button)findViewById(R.id.plan_start_next);
		
		goToNext.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			
				// Only the minute is zero-padded: 9:05 gives "9:05", and 14:30 gives "14:30".
				if (startTime.getCurrentMinute() > 9) {
					strTime = startTime.getCurrentHour().toString() + ":" + startTime.getCurrentMinute().toString();
            	} else { 
            		strTime = startTime.getCurrentHour().toString() + ":0" + startTime.getCurrentMinute().toString();
            	}
   
				Intent mIntent2 = new Intent(Plan_start_time.this, Plan_alarm_days.class);
				mIntent2.putExtra("TIME", strTime);
				mIntent2.putExtra("FILENAME", bundle.getString("FILENAME"));
				
				// The alarm screen opens first; nextScreen runs only when it returns RESULT_OK
				// with request code ACT_PLAN_ALARM_DAYS.
				startActivityForResult(mIntent2, Global.ACT_PLAN_ALARM_DAYS);
				
			}
		});
		
		goToBack = (Button)findViewById(R.id.plan_start_back);
		
		goToBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				setResult(Activity.RESULT_OK);		
	            finish();

			}
		});	
      
        
        // Display BSL
        
        Button bttn_bsl = (Button)findViewById(R.id.bsl);
        if (Global.SETTING_DISPLAY_BSL){
        	bttn_bsl.setVisibility(View.VISIBLE);

	        bttn_bsl.setOnClickListener(new View.OnClickListener(){
	        	
	        	public void onClick(View v){
	            	Intent i = new Intent(Plan_start_time.this,Video.class);
	            	i.putExtra("VIDEO", Video.VIDEO_PLAN_START_TIME);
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
	    			
	    		case Global.ACT_PLAN_END_ADD:
	    				
	    			setResult(Global.ACT_FINISH);         		
	    			finish();
	    			break;	 
	    			
	    		default:
	    	    	break;  
	    	}
    	}
    	
    	// Checked separately from ACT_FINISH, so a return from the alarm screen continues to
    	// Plan_end_add.
    	if (resultCode == RESULT_OK) {
    	
	    	switch(requestCode) {
	    			    			
	    		case Global.ACT_PLAN_ALARM_DAYS:
	    			
	    			nextScreen();
	    			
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
    	
    	Bundle extras = new Bundle();
		
		int wpItems = 0;
		
		// Challenge routes carry one extra graphics item per step
		boolean challenge = bundle.getBoolean("CHALLENGE", false);
		if (challenge) {
			wpItems = 8;
        } else {
        	wpItems = 7;
        }
		
		extras.putBoolean("CHALLENGE", challenge);
		
		
		/*
		 * If the time has changed, write the newly selected start_time to the LOC_TYPE_START location 
		 * in the array (the 5th item)
		 */		
		
		if (strTime.compareTo(strdTime) != 0) {
			
			ListIterator<String> iter = readLocations.listIterator();
        
			while (iter.hasNext()) {

				strIter = iter.next();
				if (Integer.parseInt(strIter) == Global.LOC_TYPE_START) {
					// Four next() calls leave the iterator on the time item, so iter.set below
					// replaces it in place.
					for (idx = 1; idx < 5; idx++) {
						iter.next();
					}
					
					// This local shadows the field and is rebuilt from the picker in the same
					// format.
					String strTime;
					
					if (startTime.getCurrentMinute() > 9) {
						strTime = startTime.getCurrentHour().toString() + ":" + startTime.getCurrentMinute().toString();
					} else { 
						strTime = startTime.getCurrentHour().toString() + ":0" + startTime.getCurrentMinute().toString();
					}
								
					iter.set(strTime);
					
					startPoint = true;
					break;
				}
		    	for (idx = 1; idx < wpItems; idx++) {
					iter.next();
				}
			}
		}
	
			
		// On a loaded route "STARTEND" is not set, and the list is always passed on.
		if (load) {
			
        	/*
        	 * If the load boolean is true, an existing route is being edited.
        	 * Send the ArrayList to the Plan_end_add activity.
        	 */
			
			extras.putBoolean("LOAD", true);
			extras.putStringArrayList("POINTS", readLocations);
			extras.putString("CONTACT_NAME", bundle.getString("CONTACT_NAME"));
		
		} else {
		
			if (startPoint) {
				
            	/*
            	 * Send the data items in the Bundle to the next activity - Plan_end_add.
            	 */
				
				extras.putBoolean("LOAD", false);
				extras.putBoolean("STARTEND", true);
				extras.putStringArrayList("POINTS", readLocations);
				
			} else {
							
				/*
				 * Send the data items in the Bundle to the next activity - Plan_end_add.
				 */
				
				extras.putBoolean("LOAD", false);
				// Without a start point on a new route, "POINTS" is not sent.
				extras.putBoolean("STARTEND", false);
				
			}
		}	
		
		extras.putString("FILENAME", bundle.getString("FILENAME"));
		
		Intent mIntent2 = new Intent(this, Plan_end_add.class);
		mIntent2.putExtras(extras);
		startActivityForResult(mIntent2, Global.ACT_PLAN_END_ADD);

    }
    
    
    protected void onSaveInstanceState(Bundle outState) {
    	
    	super.onSaveInstanceState(outState);
    	// extra is the same Bundle object as bundle, so "TIME" is also written into bundle itself.
    	Bundle extra = bundle;
    	
    	String strTime;
    	
		if (startTime.getCurrentMinute() > 9) {
			strTime = startTime.getCurrentHour().toString() + ":" + startTime.getCurrentMinute().toString();
		} else { 
			strTime = startTime.getCurrentHour().toString() + ":0" + startTime.getCurrentMinute().toString();
		}
		extra.putString("TIME", strTime);
		outState.putBundle("SAVED", extra);
    	
    }
    

}
