package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import uk.org.jalnerex.android.routemate.R;

/**
 * 
 * Activity Map_mode
 *	Used to choose the map mode (map or satellite)
 *
 *	and whether the map rotates with the compass
 */
public class Map_mode extends Activity {

	private Button okBtn;
	private RadioButton satRad;
	private RadioButton mapRad;
	private CheckBox rotateBtn;

	// On Create

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_mode);

		// Assign map mode radio buttons

		satRad = (RadioButton) findViewById(R.id.map_mode_sat);
		mapRad = (RadioButton) findViewById(R.id.map_mode_map);

		// Handle mutually exclusive relationship between the two radio buttons

		satRad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mapRad.setChecked(false);
			}
		});

		mapRad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				satRad.setChecked(false);
			}
		});

		// Assign compass button

		rotateBtn = (CheckBox) findViewById(R.id.map_mode_rotate);

		// Define OK button

		okBtn = (Button) findViewById(R.id.map_mode_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {

			// On click

			public void onClick(View view) {

				Bundle mBundle = new Bundle();

				// Any state other than map checked reports "SAT".
				if (mapRad.isChecked())
					mBundle.putString("MODE", "MAP");
				else
					mBundle.putString("MODE", "SAT");

				// The caller gets MODE and ROTATE back with RESULT_OK.
				mBundle.putBoolean("ROTATE", rotateBtn.isChecked());

				Intent mIntent = new Intent();
				mIntent.putExtras(mBundle);
				setResult(RESULT_OK, mIntent);
				Map_mode.this.finish();
			}
		});

		// Set radio button based on passed state

		if (getIntent().getExtras().getBoolean("SAT"))
			satRad.setChecked(true);
		else
			mapRad.setChecked(true);

		// Set compass switch based on passed state


		if (getIntent().getExtras().getBoolean("ROTATE"))
			rotateBtn.setChecked(true);

		setText();
	}

	// Prepare screen text

	private void setText() {
		mapRad.setText(R.string.map);
		satRad.setText(R.string.sat);
		rotateBtn.setText(R.string.compass);
		okBtn.setText(R.string.ok);
	}
}
