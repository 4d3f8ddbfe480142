/*
 * Lets the user set a route plan's end time on a 24-hour picker, pre-filled from the flat POINTS
 * string list when an existing plan is loaded. onCreate takes its inputs from the launching intent
 * or, after recreation, from the bundle saved under SAVED, and records the time it read in
 * strdTime. nextScreen formats the picker as H:MM, writes it into the end record only if it
 * differs from strdTime, and passes the list and flags on to Plan_contact. An ACT_FINISH result
 * from Plan_contact closes this screen as well.
 */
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

public class Plan_end_time extends Activity {

	private Button  goToNext, goToBack;
	private TimePicker endTime;
	private String   helpTxt;
	/**
	 * Incoming extras; onSaveInstanceState adds TIME to this same object and saves it whole, so
	 * the flags and POINTS survive recreation.
	 */
	private Bundle   bundle;
	private Boolean  load;
	/**
	 * strdTime is the end time found in the list, or the text "null" when nothing was read;
	 * nextScreen compares the picker value against it to decide whether to rewrite the list.
	 */
	private String   strdTime, strTime, strIter;
	private Boolean  startPoint;
	private ArrayList<String> readLocations;
	private int idx;

 /** Called when the activity is first created. */
 @Override
 public void onCreate(Bundle savedInstanceState) 
 {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.plan_end_time);
	
	if(savedInstanceState != null)
		bundle = savedInstanceState.getBundle("SAVED");
	else
		bundle = getIntent().getExtras();

	strdTime = null;
	
	load = bundle.getBoolean("LOAD");
	startPoint = bundle.getBoolean("STARTEND");
	
	endTime  = (TimePicker)findViewById(R.id.plan_end_time_pick);
	endTime.setIs24HourView(true);
	
	readLocations = bundle.getStringArrayList("POINTS");
	
	boolean challenge = bundle.getBoolean("CHALLENGE", false);
	// Records other than the end one are skipped whole, counting the code itself: 8 entries each
	// in challenge mode, 7 otherwise.
	int step = 0;
	if( challenge == true ) step = 8;
	else step = 7;
	
	if (load == true)
	{
		Iterator<String> iter = readLocations.iterator();
		while (iter.hasNext()) {
			strIter = iter.next();
			// The record with code LOC_TYPE_END holds the end time 4 entries after its code. For example,
			// with the code at index 14 the time is at index 18.
			if (Integer.parseInt(strIter) == Global.LOC_TYPE_END)
			{
				for( idx=1; idx < 4; idx++ ) iter.next();
				strdTime = iter.next();
				// A stored "null" means no end time was set, so the picker keeps its current
				// value.
				if (strdTime.compareTo("null") != 0) 
				{
					// Time.valueOf expects hours, minutes and seconds, so ":00" is appended; for
					// example "17:45" becomes "17:45:00" and sets hour 17, minute 45.
					Time readtime = Time.valueOf(strdTime + ":00");
					endTime.setCurrentHour(readtime.getHours());
					endTime.setCurrentMinute(readtime.getMinutes());
				}
				// Skips the record's last 2 entries; the break that follows always runs here, so
				// only the first end record is read.
				for( idx=1; idx < 3; idx++ ) iter.next();
					break;
			}
			else
			{
				for( idx=1; idx < step; idx++ ) iter.next();
			}
		}
	}
	else
	{
		// The text "null" never equals a formatted picker time, so nextScreen always takes the
		// update path when not loading.
		strdTime = "null";
	}
	
	// -----------------------------
	// Create a 'Next' button
	// -----------------------------
	goToNext = (Button)findViewById(R.id.plan_end_next);
	goToNext.setOnClickListener( new View.OnClickListener() {
		public void onClick(View v) {
			nextScreen();
		}
	});
	
	// -----------------------------
	// Create a 'back to map' button
	// -----------------------------
	goToBack = (Button)findViewById(R.id.plan_end_back);
	goToBack.setOnClickListener( new View.OnClickListener() {
		public void onClick( View v ) 
		{			
			// Returns RESULT_OK with no data, so a time changed on the picker is not written into
			// the list.
			setResult(RESULT_OK);
			finish();
		}
	});
	
	// Runs after the load branch, so a time saved before recreation overrides the one read from
	// the list.
	if(savedInstanceState != null) 
	{
		Bundle extras = savedInstanceState.getBundle("SAVED");
		String tmp = extras.getString("TIME");
		
		Time readtime = Time.valueOf(tmp+":00");
		endTime.setCurrentHour(readtime.getHours());
		endTime.setCurrentMinute(readtime.getMinutes());
	}
	
	//-------------
	//   BSL
	//-------------
	Button bttn_bsl = (Button) findViewById(R.id.bsl);
	// The bsl button is shown and wired to Video only when Global.SETTING_DISPLAY_BSL is true;
	// otherwise GONE removes it from the layout.
	if (Global.SETTING_DISPLAY_BSL == true){
		bttn_bsl.setVisibility(View.VISIBLE);
		bttn_bsl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent	i=new Intent(Plan_end_time.this, Video.class);
				i.putExtra("VIDEO", Video.VIDEO_PLAN_END_TIME);
				startActivity(i);
			}
		});
	}
	else{
		bttn_bsl.setVisibility(View.GONE);
	}
 }
 
 // ---------------------- 
 //     methods
 // ----------------------
	private void nextScreen()
	{
		Bundle extras = new Bundle();
		
		boolean challenge = bundle.getBoolean("CHALLENGE", false);
		int step = 0;
		if( challenge == true ) step = 8;
		else step = 7;
		extras.putBoolean("CHALLENGE", challenge);

		// Only the minutes are padded: 9 h 5 min gives "9:05", 14 h 30 min gives "14:30"; the hour
		// is never padded.
		if (endTime.getCurrentMinute().intValue()>9)
			strTime = endTime.getCurrentHour().toString()+":"+
						endTime.getCurrentMinute().toString();
		else
			strTime = endTime.getCurrentHour().toString()+":0"+
					endTime.getCurrentMinute().toString();
		
		// Update time
		
		if ( strTime.compareTo(strdTime) != 0)
		{	// Update array if anything changed
			// A ListIterator is needed for set(), which replaces the entry last returned by
			// next(): after the code and 4 more next() calls, that is the time entry 4 places
			// after the code.
			ListIterator<String> iter = readLocations.listIterator();
			while (iter.hasNext()) {
				strIter = iter.next();
				if (Integer.parseInt(strIter) == Global.LOC_TYPE_END)
				{
					for( idx=1; idx < 5; idx++ ) iter.next();
						
					iter.set(strTime);
					break;
				}
				else
				{
					for( idx=1; idx < step; idx++ ) iter.next();
				}
			}
		}
		
		// Loaded plans pass on the updated list and contact name; new plans with STARTEND set pass
		// the list; otherwise only the flags and FILENAME go on.
		if(load == true) 
		{
			extras.putBoolean("LOAD", true);
			extras.putStringArrayList("POINTS", readLocations);
			extras.putString("CONTACT_NAME", bundle.getString("CONTACT_NAME") );
		}
		else if(startPoint == true)
		{
			extras.putBoolean("LOAD", false);
			extras.putBoolean("STARTEND", true);
			extras.putStringArrayList("POINTS", readLocations);
		}
		else
		{
			extras.putBoolean("LOAD", false);
			extras.putBoolean("STARTEND", false);
		}
		extras.putString("FILENAME", bundle.getString("FILENAME"));
		
		Intent i = new Intent(this, Plan_contact.class);
		i.putExtras(extras);
		startActivityForResult(i ,Global.ACT_PLAN_CONTACT);

	}
	
// ---------------------- 
//   create menu
// ----------------------

@Override
public boolean onCreateOptionsMenu( Menu menu )
{
    super.onCreateOptionsMenu( menu );
    helpTxt = getResources().getString(R.string.help);

    // Adds a single Help item in the secondary menu category; its id is matched in
    // onOptionsItemSelected.
    MenuItem help = menu.add( Menu.NONE, Global.MENU_ITEM_HELP, Menu.CATEGORY_SECONDARY, helpTxt);
    help.setIcon( android.R.drawable.ic_menu_help );

    return true;
}


@Override
public boolean onOptionsItemSelected( MenuItem item )
{
    boolean result = true;

    switch ( item.getItemId() )
    {
        case Global.MENU_ITEM_HELP:
            Intent i = new Intent( this, Plan_endad_help.class );
            startActivity( i );
            break;

        default:
            // Returning false for any other item lets the framework handle it.
            result = false;
    }

    return result;
}

// -------------------------------------
//  coming back from new contact screen
// -------------------------------------
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) 
{
	super.onActivityResult(requestCode, resultCode, data);

	// An ACT_FINISH from Plan_contact is passed straight up and closes this screen, so the chain of
	// planning screens unwinds.
	if (resultCode == Global.ACT_FINISH) 
	{
		switch(requestCode) 
		{
		case Global.ACT_PLAN_CONTACT:
			setResult(Global.ACT_FINISH);
			finish();
			break;
		}
	}
}

   @Override
	 protected void onSaveInstanceState(Bundle outState)
	 {
		super.onSaveInstanceState(outState);

		// extras refers to the same Bundle as the field, so TIME is added to that object, not to a
		// copy.
		Bundle extras = bundle;
		String strTime;
		
		if (endTime.getCurrentMinute().intValue()>9)
			strTime = endTime.getCurrentHour().toString()+":"+
						endTime.getCurrentMinute().toString();
		else
			strTime = endTime.getCurrentHour().toString()+":0"+
						endTime.getCurrentMinute().toString();
		
		extras.putString("TIME", strTime);
	    outState.putBundle("SAVED", extras);
	 }
   
     @Override
		protected void onResume() {
			super.onResume();
		}

   
}
