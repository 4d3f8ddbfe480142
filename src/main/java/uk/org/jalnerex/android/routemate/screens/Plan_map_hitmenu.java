/*
 * Offers edit, delete or cancel for a tapped map point and reports the choice to its caller as a
 * result whose extras hold HIT ("EDIT" or "DEL") and INFO. Delete wraps the incoming extras
 * directly. Edit first runs Plan_map_pointinfo with those extras and wraps that screen's returned
 * extras only when it ends with RESULT_OK. Cancel returns RESULT_CANCELED with no data.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

public class Plan_map_hitmenu extends Activity {
	
	private Button editBtn;
	private Button delBtn;
	private Button cancel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_map_hitmenu);

		
		editBtn = (Button)findViewById(R.id.plan_map_hitmenu_btnedit);
		editBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent mIntent = new Intent(Plan_map_hitmenu.this, Plan_map_pointinfo.class);
				// The tapped point's extras pass through unchanged, so the edit screen gets its
				// title, coordinates, position and point list.
				mIntent.putExtras(getIntent().getExtras());
				startActivityForResult(mIntent, Global.ACT_MAP_POINT_INFO);				
			}
		});
		
		delBtn = (Button)findViewById(R.id.plan_map_hitmenu_btndel);
		delBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Bundle bundle = new Bundle();
				bundle.putString("HIT", "DEL");
				bundle.putBundle("INFO", getIntent().getExtras() );

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_OK,mIntent);
				finish();
			}
		});
		
		cancel = (Button)findViewById(R.id.plan_map_hitmenu_btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent();
				setResult(RESULT_CANCELED,mIntent);
				finish();				
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other result, such as Back on the point info screen, leaves this menu open for
		// another choice.
		if (resultCode == RESULT_OK){
			Bundle bundle = data.getExtras();
			switch(requestCode){
				case Global.ACT_MAP_POINT_INFO:
					Bundle mBundle = new Bundle();
					mBundle.putString("HIT", "EDIT");		
					mBundle.putBundle("INFO", bundle);
					Intent mIntent = new Intent();
					mIntent.putExtras(mBundle);
					setResult(RESULT_OK, mIntent);
					finish();
					break;
			}			
		}
		
	}


}
