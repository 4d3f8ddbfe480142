/*
 * Asks for a map point's title, typed or picked from GalleryScreen, before the rest of the point
 * edit. A non-empty title goes to Plan_map_pointinfo2 together with the point's coordinates,
 * position, icon, file name, point list, mode and challenge flag. When that screen returns
 * RESULT_OK, its extras are handed back unchanged to this screen's caller. The extras field holds
 * the incoming data, takes any gallery-picked title and is saved under EXTRAS so it can be
 * restored after recreation.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.ImageToast;
import uk.org.jalnerex.android.routemate.R;

public class Plan_map_pointinfo extends Activity {

	private Button goToNext, goToBack, pickTitle;
	private EditText edTitle;
	/**
	 * Point data from the caller, or from EXTRAS after recreation, copied field by field into the
	 * bundle for Plan_map_pointinfo2.
	 */
	private Bundle extras;
	private Toast msg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_map_pointinfo);
		
		if(savedInstanceState == null)
			extras = getIntent().getExtras();
		else
			extras = savedInstanceState.getBundle("EXTRAS");

		edTitle = (EditText)findViewById(R.id.plan_map_pointinfo_ettitle);
		edTitle.setText(extras.getString("TITLE"));
		edTitle.setHint(getResources().getString(R.string.eg) + getResources().getString(R.string.get_lunch));
		
		pickTitle = (Button)findViewById(R.id.plan_map_pointinfo_pickTitle);
		pickTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Plan_map_pointinfo.this, GalleryScreen.class);
				startActivityForResult(i,Global.ACT_GALLERY);
			}
		});

		goToNext = (Button)findViewById(R.id.plan_map_pointinfo_next);
		goToNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				String title = edTitle.getText().toString();
				// Only the empty string is rejected; a title made of spaces passes.
				if(title.compareTo("") != 0)	// title is not empty
				{
					Bundle bundle = new Bundle();
					bundle.putString("TITLE", edTitle.getText().toString());
					bundle.putInt("LAT", extras.getInt("LAT"));
					bundle.putInt("LON", extras.getInt("LON"));
					bundle.putString("FILENAME", extras.getString("FILENAME"));
					bundle.putInt("POS",extras.getInt("POS") );
					
					bundle.putString("ICON", extras.getString("ICON"));
					
					// POINTS, MODE and CHALLENGE are forwarded unchanged for the next screen.
					bundle.putStringArrayList("POINTS", extras.getStringArrayList("POINTS"));
					bundle.putString("MODE", extras.getString("MODE"));
					
					boolean challenge = extras.getBoolean("CHALLENGE", false);
					bundle.putBoolean("CHALLENGE", challenge);

					Intent i = new Intent(Plan_map_pointinfo.this, Plan_map_pointinfo2.class);
					i.putExtras(bundle);
					startActivityForResult(i,Global.ACT_MAP_POINT_INFO2);
				}
				else  // title is empty, give warning screen
				{
					// An empty title shows a long toast with the delete image and keeps the user
					// on this screen.
					msg = Toast.makeText(Plan_map_pointinfo.this, getResources().getString(R.string.enter_title), Toast.LENGTH_LONG);
					ImageView imView = new ImageView(Plan_map_pointinfo.this);
					imView.setImageResource(R.drawable.delete);
					ImageToast it = new ImageToast(msg, imView);
					it.show();
				}
			}
		});
		
		goToBack = (Button)findViewById(R.id.plan_map_pointinfo_back);
		goToBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent i = new Intent();
				// RESULT_CANCELED makes Plan_map_hitmenu stay open instead of reporting an edit.
				setResult(RESULT_CANCELED, i);
				finish();
			}
		});
		
		//-------------
		//   BSL
		//-------------
		Button bttn_bsl = (Button) findViewById(R.id.bsl);
		if (Global.SETTING_DISPLAY_BSL == true){
			bttn_bsl.setVisibility(View.VISIBLE);
			bttn_bsl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent	i=new Intent(Plan_map_pointinfo.this, Video.class);
					i.putExtra("VIDEO", Video.VIDEO_POINT_TITLE);
					startActivity(i);
				}
			});
		}
		else{
			bttn_bsl.setVisibility(View.GONE);
		}

		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) 
		{
			switch(requestCode) 
			{
			// The next screen's extras are returned as they are; Plan_map_hitmenu then wraps them
			// under INFO with HIT set to EDIT.
			case Global.ACT_MAP_POINT_INFO2:
				Intent i = new Intent();
				i.putExtras(data.getExtras());
				setResult(RESULT_OK, i);
				finish();
				break;
			case Global.ACT_GALLERY:
				// Putting the picked title in extras as well as in the field keeps it through
				// onSaveInstanceState.
				extras.putString("TITLE", data.getExtras().getString("TITLE"));
				edTitle.setText(data.getExtras().getString("TITLE"));
				break;
			}
		}
	}
	
    @Override
	 protected void onSaveInstanceState(Bundle outState)
	 {
		super.onSaveInstanceState(outState);
		outState.putBundle("EXTRAS", extras);
	 }
	
}
