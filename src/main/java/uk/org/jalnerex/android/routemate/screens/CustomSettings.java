/*
 * Edits three settings with a slider and two checkboxes, and shows the app version. onCreate loads
 * the saved distance and the display flag from the "dev_settings" preferences, but the route flag
 * comes only from Global. Moving the slider changes maxDistanceValue at once, yet nothing is
 * stored until onPause. onPause writes both preference values and copies all three settings into
 * Global, so leaving by OK or by Back keeps the changes.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

public class CustomSettings extends Activity 
	implements View.OnClickListener{
	
	private SeekBar sliderSB;
	private TextView sliderValueTW;
	private int maxDistanceValue;
	private SharedPreferences mPrefs;
	private CheckBox bslCheckbox;
	private CheckBox routeManCheckbox;
	
	private int originalTextColor;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		setContentView(R.layout.custom_settings);
		
		TextView tv = (TextView)findViewById(R.id.versionNumber);
		String verName = "Not found";
		// getPackageInfo throws when the package name is not found, and the label then shows "V
		// Not found".
		try {
			verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)  {
		}
		tv.setText("V " + verName);

		sliderSB = (SeekBar) findViewById( R.id.slider_seek_bar );
		sliderValueTW = (TextView) findViewById( R.id.slider_value_text_view );
		// Captured before any drag, so onStopTrackingTouch can restore the colour the layout gave.
		originalTextColor = sliderValueTW.getCurrentTextColor();
		
		// Set before setProgress below, so a progress change made there also passes through
		// onProgressChanged.
		sliderSB.setOnSeekBarChangeListener( seekBarChangeListener  );
		
		
		// read in persistent settings
		mPrefs = getSharedPreferences("dev_settings",0);
		maxDistanceValue =  mPrefs.getInt("maxDistance",Global.MAX_DISTANCE);
		
		// Slider progress is the distance minus MIN_DIST, so the smallest distance is 2 at progress 0.
		// Example: a saved distance of 10 sets progress 8.
		sliderSB.setProgress(  maxDistanceValue - Global.MIN_DIST );
		sliderValueTW.setText( Integer.toString(maxDistanceValue) );
		
		Boolean isBslVisible = mPrefs.getBoolean("isBslVisible", true);
		bslCheckbox = (CheckBox) findViewById( R.id.custom_settings_bsl_checkbox );
		bslCheckbox.setChecked(isBslVisible);
		
		routeManCheckbox = (CheckBox) findViewById( R.id.custom_settings_route_man_checkbox );
		// Unlike the other two settings, this one has no preference key, so its value lives only
		// in Global.
		routeManCheckbox.setChecked(Global.isRouteManAllowed);
		
		(findViewById(R.id.custom_settings_ok)).setOnClickListener( this );
		
	}
	
	public void onClick(View v) {
		
		switch( v.getId() ) {
		
	  		case R.id.custom_settings_ok:
	  			// Finishing runs onPause, which is where the values are saved.
	  			finish();
				break;

			default:
				break;
		
		}
		
	}

	
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
		new SeekBar.OnSeekBarChangeListener() {
		
			public void onProgressChanged(SeekBar seekBar, 
					int progress, boolean fromUser) {
				
				// Reverses the MIN_DIST offset used in onCreate, so progress 8 gives 10.
				maxDistanceValue = progress + Global.MIN_DIST;
				sliderValueTW.setText( 
						Integer.toString(maxDistanceValue) );
			
			}
	
			public void onStartTrackingTouch( SeekBar seekBar ) { 
				
				// Highlights the number while the thumb is being dragged.
				sliderValueTW.setTextColor( Color.rgb(0xFF, 0xFF, 0x30) );
		
			}
       
			public void onStopTrackingTouch( SeekBar seekBar ) {
			
				sliderValueTW.setTextColor( originalTextColor );
			
			}
		
			
    };   
	
    protected void onPause() {
		
		super.onPause();
		
		// save preferences
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt( "maxDistance", maxDistanceValue );
		Global.MAX_DISTANCE = maxDistanceValue;
		
		ed.putBoolean( "isBslVisible", bslCheckbox.isChecked() );
		Global.SETTING_DISPLAY_BSL = bslCheckbox.isChecked();
		
		// Global is updated above whether or not commit succeeds in writing the preferences.
		ed.commit();
		
		Global.isRouteManAllowed = routeManCheckbox.isChecked();
		
	}

}
