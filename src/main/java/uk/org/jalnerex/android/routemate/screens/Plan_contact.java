package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import uk.org.jalnerex.android.routemate.ContactAPI;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.ImageToast;
import uk.org.jalnerex.android.routemate.R;

/********************************************************************************************************************
 * 												Contact selection screen which picks a device contact
 * 
 ********************************************************************************************************************/
public class Plan_contact extends Activity implements View.OnClickListener {
	final ContactAPI 	mContactAPI	= ContactAPI.getAPI();
	private Bundle extras;
	private AutoCompleteTextView textView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.plan_contact);

		textView = (AutoCompleteTextView) findViewById( R.id.plan_contact_text ); 
		
		/** Restore the state when the activty has been destroyed and put back information entered */
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			// When a route is being loaded, the stored contact name is shown for editing.
			if (extras.getBoolean("LOAD")) {
				textView.setText(extras.getString("CONTACT_NAME"));
			}
		} else {
			// The saved bundle is the extras with SAVED_CONTACT added, so it still carries the
			// route data passed on below.
			extras = savedInstanceState.getBundle("SAVED");
			textView.setText(extras.getString("SAVED_CONTACT"));
		}

		/** The text entry text view has a drop down box with a filter */
		textView.setAdapter(mContactAPI.getAdapter(this));

		findViewById(R.id.plan_contact_next).setOnClickListener(this);
		findViewById(R.id.plan_contact_back).setOnClickListener(this);
		
		/** Display the British Sign Language icon if that option has been set */
		Button bttn_bsl = (Button) findViewById(R.id.bsl);
		if (Global.SETTING_DISPLAY_BSL) {
			bttn_bsl.setVisibility(View.VISIBLE);
			bttn_bsl.setOnClickListener(this);
		} else {
			bttn_bsl.setVisibility(View.GONE);
		}
	}


	/********************************************************************************************************************
	 * onClick function to direct where to go to back or next and displays an
	 * BSL video if necessary 
	 ********************************************************************************************************************/
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.plan_contact_back:
			// Back returns RESULT_OK rather than ACT_FINISH, so the previous screen stays open.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.plan_contact_next:
			// Only an empty field is refused; any other text, including spaces, goes to the
			// contact lookup.
			if (textView.getText().toString().compareTo("") == 0) {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.contact_toast), Toast.LENGTH_LONG);
				ImageView imView = new ImageView(this);
				imView.setImageResource(R.drawable.alert);
				ImageToast it = new ImageToast(toast, imView);
				it.show();
			} else {
				String displayName = textView.getText().toString();
				Cursor managedCursor = mContactAPI.getManagedCursor(displayName, this);

				// The route goes on only when at least one device contact matches the name.
				if (managedCursor.moveToFirst() == true) {
					Intent intent = new Intent(this,Plan_map.class);
					// All data from earlier screens is forwarded together with the chosen contact.
					extras.putString("CONTACT_NAME",textView.getText().toString());
					intent.putExtras(extras);
					startActivityForResult(intent, Global.ACT_PLAN_MAP);
				} else {
					Toast toast = Toast.makeText(this, getResources().getString(R.string.contact_not_found) , Toast.LENGTH_LONG);
					ImageView imView = new ImageView(this);
					imView.setImageResource(R.drawable.delete);
					ImageToast it = new ImageToast(toast, imView);
					it.show();
				}
			}
			break;
		case R.id.bsl:
			Intent videoIntent = new Intent(this, Video.class);
			videoIntent.putExtra("VIDEO", Video.VIDEO_EMERGENCY_CONTACT);
			startActivity(videoIntent);
			break;
		default:
			break;
		}

	}


	/********************************************************************************************************************
	 * Catches if the activity is finished and propagates this to this screen
	 *******************************************************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent); 

		// ACT_FINISH from Plan_map closes this screen and passes ACT_FINISH up, so the whole planning chain
		// finishes; other results leave this screen open.
		if (resultCode == Global.ACT_FINISH){
			switch(requestCode) {
			case Global.ACT_PLAN_MAP:
				setResult(Global.ACT_FINISH);
				finish();
				break;
			}
		}
	}


	/********************************************************************************************************************
	 * Action to perform if the activity is to be killed
	 ********************************************************************************************************************/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// tmp is the extras bundle itself, so the route data is saved along with the typed text.
		Bundle tmp = extras;
		tmp.putString("SAVED_CONTACT", textView.getText().toString());
		outState.putBundle("SAVED", tmp);
	}
}
