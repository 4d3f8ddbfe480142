/*
 * Asks the user for a name and returns it to the caller under "FILENAME" with RESULT_OK. Cancel
 * returns RESULT_CANCELED with an empty intent and no name.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import uk.org.jalnerex.android.routemate.R;

public class Plan_map_save extends Activity {

	private Button btnSave;
	private Button btnCancel;
	private EditText txtSave;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_map_save);
		btnSave = (Button) findViewById(R.id.btnSave);
		txtSave = (EditText) findViewById(R.id.txtsave);
		
		btnSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent mIntent = new Intent();
	        	Bundle extras = new Bundle();
	        	// The text is returned exactly as typed, with no check here, so the caller gets
	        	// whatever was entered.
	        	extras.putString("FILENAME", txtSave.getText().toString());
	        	mIntent.putExtras(extras);
	        	setResult(RESULT_OK, mIntent);
	        	finish();
		    
			}
		});
		
		btnCancel = (Button) findViewById(R.id.btn_cancel_save);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent mIntent = new Intent();

		        setResult(RESULT_CANCELED, mIntent);
				finish();
		    
			}
		});
	}
}
