package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.ListIterator;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

/**
 * Reorders waypoints by rewriting the position field, the seventh entry of each 7-string run in
 * POINTS.
 */
public class Plan_map_pointinfo_position extends Activity {
	
	private Bundle extras;
	private ListView list;
	private ArrayList<String> readTitles;
	private ArrayList<String> readLocations;
	private Button goToNext;
	private Button goToBack;
	/**
	 * 1000000 means no row is selected yet.
	 */
	private int selected = 1000000;
	private int ITEMS_IN_LOC = 7;
	// Challenge routes carry one icon item after the position.
	private int icons = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.plan_map_pointinfo_position);
	    
	    if (savedInstanceState == null) {
	    	extras = getIntent().getExtras();
	    } else {
	    	extras = savedInstanceState.getBundle("EXTRAS");
	    }
	    
        readLocations = extras.getStringArrayList("POINTS");	    
        if (extras.getBoolean("CHALLENGE")) icons = 1;

		list = (ListView) findViewById(R.id.plan_map_pointPos_list);
		
		getTitles();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				// Positions are 1-based. Row 0 shows position 1 because getTitles lists titles in
				// position order.
				selected = position + 1;
				
			}
		});
		
		Button btnUp= (Button) findViewById(R.id.plan_map_pointinfo_pos_up);
		
		btnUp.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Position 1 cannot move up.
				if(selected==1000000||selected<=1) return;
				
				String pos=null;
				
				ListIterator<String> iter = readLocations.listIterator();
				
				//find correct locations to change the positions of
				while(iter.hasNext())
				{
					int value = Integer.parseInt(iter.next());
					
					if (value == Global.LOC_TYPE_POINT) { // waypoint
										
						// After six next() calls, the iterator's last element is the position
						// field, so set() rewrites the position.
						for(int i =0;i<ITEMS_IN_LOC-1;i++)
						{
							pos = iter.next();// (go to pos)
						}
						
						try {
						// change selected into being selected -1 and visa versa
						if(Integer.parseInt(pos)==selected){
							iter.set(String.valueOf(Integer.parseInt(pos)-1));
						}
						else if(Integer.parseInt(pos)==selected-1)
						{
							iter.set(String.valueOf(selected));
						}
						} 
						catch (Exception e) {}
						for (int i = 0; i < icons; i++) iter.next();
					} else {
						// this is not the waypoint we are looking for, skip forward an iteration
						for(int i =0;i<ITEMS_IN_LOC-1+icons;i++)
						{
							iter.next();
						}
					
					}
				}
				// The selection moves with its waypoint.
				selected--;
				getTitles();
			}
		});
		
		Button btnDown= (Button) findViewById(R.id.plan_map_pointinfo_pos_down);
		
		btnDown.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The last position cannot move down.
				if(selected==1000000||selected>=readTitles.size()) return;
				
				String pos=null;
				
				ListIterator<String> iter = readLocations.listIterator();
				
				//find correct locations to change the positions of
				while(iter.hasNext())
				{
					int value = Integer.parseInt(iter.next());
					
					if (value == Global.LOC_TYPE_POINT) { // waypoint
										
						for(int i =0;i<ITEMS_IN_LOC-1;i++)
						{
							pos = iter.next();// (go to pos)
						}
						try {
						// change selected into being selected +1 and visa versa
						if(Integer.parseInt(pos)==selected){
							iter.set(String.valueOf(Integer.parseInt(pos)+1));
						}
						else if(Integer.parseInt(pos)==selected+1)
						{
							iter.set(String.valueOf(selected));
						}
						} 
						catch (Exception e) {}
						for (int i = 0; i < icons; i++) iter.next();
					} else {
						// this is not the waypoint we are looking for, skip forward an iteration
						for(int i =0;i<ITEMS_IN_LOC-1+icons;i++)
						{
							iter.next();
						}
					
					}
					
				}
				
				// The selection moves with its waypoint.
				selected++;
				getTitles();
			}
		});
		
		goToNext = (Button)findViewById(R.id.plan_map_pointinfopos_next);
		//returns the reordered waypoints to the calling screen and finishes the activity
		goToNext.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View view) {
			
				Bundle xtras = new Bundle();
				xtras.putStringArrayList("POINTS", readLocations);
	
				Intent i = new Intent();
				i.putExtras(xtras);
				setResult(RESULT_OK,i);
				finish();
				
			}
		});
		goToBack = (Button)findViewById(R.id.plan_map_pointinfopos_back);
		//cancels and finishes the activity without returning the new order
		goToBack.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View view) {
			
               
				Intent i = new Intent();
				
				setResult(RESULT_CANCELED,i);
				finish();
				
			}
		});
		
		Button bttn_bsl = (Button) findViewById(R.id.bsl);
	    if (Global.SETTING_DISPLAY_BSL)
	    {
	    	bttn_bsl.setVisibility(View.VISIBLE);
	    	bttn_bsl.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View view)
				{
					Intent i = new Intent(Plan_map_pointinfo_position.this, Video.class);
					i.putExtra("VIDEO", Video.VIDEO_POINT_ORDER);
					startActivity(i);
				}
	    	});
	    }
	    else
	    {
	    	bttn_bsl.setVisibility(View.GONE);
	    }
		
		
		
		
	}
	
	
	/**
	 * Each pass restarts from the beginning and stops at the waypoint whose position equals num.
	 * Positions are expected to run 1..n without gaps.
	 */
	private void getTitles() {
		int num =1;

		boolean allFound = false;
		
		readTitles = new ArrayList<String>();
		
		//While there are still points to be added to the list
		while(!allFound){
			
			ListIterator<String> iter = readLocations.listIterator();
			allFound=true;
			int listed = readTitles.size();
			
			//iterate to find the correct position and title for every waypoint
			while (iter.hasNext()) {
				int value = Integer.parseInt(iter.next());
				
				if (value == Global.LOC_TYPE_POINT) {
					String title = iter.next();
					
					// ITEMS_IN_LOC - 3 = 4 skips lat, lon, note and picture.
					for(int i=0;i<ITEMS_IN_LOC-3;i++)
					{
						iter.next();//skip lat, long, note and picture
					}
					
					int pos = Integer.parseInt(iter.next());
					for (int i = 0; i < icons; i++) iter.next();
					
					if(pos==num)//found the correct next item
					{
						readTitles.add(title);
						num++;
						allFound=false;
						break;
					}
					else if(num<pos)//this item has not been found
						allFound=false;
					
					
				} else {
					// Non-waypoint runs are assumed to have the same ITEMS_IN_LOC length.
					for(int i =0;i<ITEMS_IN_LOC-1+icons;i++)
					{
						iter.next();
					}
				}
			}
			// No waypoint has this position, but later ones do: the gap is passed over.
			if (!allFound && readTitles.size() == listed)
				num++;
		}//end while			
		// adds all the values to a screen list 
		list.setAdapter(new ArrayAdapter<String>(this,R.layout.simple_list_item_1,readTitles));
	}
	
	@Override
	  protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  outState.putBundle("EXTRAS", extras);
	  }
}
