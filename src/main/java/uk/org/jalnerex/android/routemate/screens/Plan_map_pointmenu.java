/*
 * Offers a menu for a tapped map point and reports the choice to the caller. Every RESULT_OK reply
 * carries "SET" as START, END or POINT. END also nests the caller's own extras under "INFO". POINT
 * first opens Plan_map_pointinfo with those same extras, then nests that screen's result under
 * "INFO". Cancel finishes with RESULT_CANCELED and no extras.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

public class Plan_map_pointmenu extends Activity {
	private Button setPoint;
	private Button setStart;
	private Button setEnd;
	private Button cancel;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_map_pointmenu);
        
        setPoint = (Button) findViewById(R.id.plan_map_pointmenu_btnPoint);
        setPoint.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View view) {
	        	
	        	Intent mIntent = new Intent(Plan_map_pointmenu.this, Plan_map_pointinfo.class);
	        	// The caller's extras are handed on unchanged, so the info screen sees the same
	        	// point data this menu was started with.
	        	mIntent.putExtras(getIntent().getExtras());
	        	startActivityForResult(mIntent,Global.ACT_MAP_POINT_INFO);
	        
	        }
	    });
        
        setStart = (Button) findViewById(R.id.plan_map_pointmenu_btnStart);
        setStart.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View view) {
	        	
	        	Bundle bundle = new Bundle();
	        	
	        	// START returns only the marker, with no "INFO" bundle, unlike END and POINT.
	        	bundle.putString("SET", "START");
        	 	Intent mIntent = new Intent();
        	 	mIntent.putExtras(bundle);
        	 	setResult(RESULT_OK, mIntent);
	        	finish();
	        
	        }
	    });
        
        setEnd = (Button) findViewById(R.id.plan_map_pointmenu_btnEnd);
        setEnd.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View view) {
	        	Bundle bundle = new Bundle();
	        	
	        	bundle.putString("SET", "END");
	        	// END carries the caller's extras back under "INFO", so the caller gets its own
	        	// point data returned with the choice.
	        	bundle.putBundle("INFO", getIntent().getExtras());
        	 	Intent mIntent = new Intent();
        	 	mIntent.putExtras(bundle);
        	 	setResult(RESULT_OK, mIntent);
	        	finish();
	        
	        }
	    });
        
        cancel = (Button) findViewById(R.id.plan_map_pointmenu_btnCancel);
    	cancel.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View view) {
	        	Intent mIntent = new Intent();
	        	setResult(RESULT_CANCELED, mIntent);
	        	finish();
	        
	        }
	    });
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled info screen is ignored here, so this menu stays open for another choice.
        if (resultCode == RESULT_OK) {
            Bundle extras = intent.getExtras();
            switch (requestCode) {
            case Global.ACT_MAP_POINT_INFO:
            	
            	Bundle bundle = new Bundle();
            	
            	bundle.putString("SET", "POINT");
            	// The info screen's result is wrapped, not merged, so its keys cannot clash with
            	// "SET". Finishing at once gives the caller a single result covering both screens.
            	bundle.putBundle("INFO", extras);
            	Intent mIntent = new Intent();
        	 	mIntent.putExtras(bundle);
        	 	setResult(RESULT_OK, mIntent);
        	 	finish();
                break;
            }
        }
	}
}
