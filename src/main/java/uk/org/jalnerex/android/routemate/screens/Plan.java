package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

/**
 * 
 *
 * Entry point for Plan route utils
 * Defining clicking events for respective activities
 * Depends from the MAIN click and spawns particular activities
 * related to plain route feature
 * 
 */

public class Plan extends Activity {

	private Button goToNew;
	private Button goToOpen;
	private Button goToBack;
	private Button bttn_bsl;
	
	
	// Exit the beginning of route planning mode
	
	static final int EXIT_SUBMENU = Global.ACT_FINISH;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.plan);
		
//		New starts the route naming part of route planning mode
		
		goToNew = (Button) findViewById(R.id.plan_new);
		goToNew.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
				
//				Boolean indicating a new route passed
				
				Bundle mBundle = new Bundle();
				// LOAD false tells Plan_route_name this is a new route, not an opened one.
				mBundle.putBoolean("LOAD", false);
				
				Intent i = new Intent(Plan.this, Plan_route_name.class);
				i.putExtras(mBundle);				
				startActivityForResult(i, Global.ACT_PLAN_ROUTE_NAME);
			}
		});
		
//		Opening a saved route for planning and editing
		
		goToOpen = (Button) findViewById(R.id.plan_load);
		goToOpen.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View view) {
				
//				Open saved route
				
				Bundle mBundle = new Bundle();
				// No CHALLENGE extra is sent, so Load lists only route files and, in mode ACT_PLAN,
				// opens Plan_start_add.
				mBundle.putInt("MODE", Global.ACT_PLAN);
				
				Intent i = new Intent(Plan.this, Load.class);
				i.putExtras(mBundle);				
				startActivityForResult(i, Global.ACT_LOAD);
				
			}
		});
		
//		Back - exiting the plan menu
		
		goToBack = (Button) findViewById(R.id.plan_back);
		goToBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				setResult(RESULT_OK);
				Plan.this.finish();
			}
		});
		
//		 Defining bsl menu toggle functionality
		
		bttn_bsl = (Button)findViewById(R.id.bsl);
		
		if (Global.SETTING_DISPLAY_BSL) {
			bttn_bsl.setVisibility(View.VISIBLE);
			
			bttn_bsl.setOnClickListener(new View.OnClickListener() {
				
				
				@Override
				public void onClick(View view) {
					Intent i = new Intent(Plan.this, Video.class);
					i.putExtra("VIDEO", Video.VIDEO_PLAN);
					startActivity(i);
				}
			});
		} else {
			bttn_bsl.setVisibility(View.GONE);
		}

	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
//		With exit menu the upper activity handles the exit
		
		if (resultCode == EXIT_SUBMENU) {
			
			switch (requestCode) {
			
			case Global.ACT_LOAD:
				setResult(EXIT_SUBMENU);
				Plan.this.finish();
				break;
				
				
			case Global.ACT_PLAN_ROUTE_NAME:
				setResult(EXIT_SUBMENU);
				Plan.this.finish();
				break;
			}
		}
	}
}
