package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import uk.org.jalnerex.android.routemate.ImageToast;
import uk.org.jalnerex.android.routemate.R;

/**
 * 
 * Activity Map_search
 * 
 * Basic search for places and addresses.
 * 
 */
public class Map_search extends Activity {
	
	private Button btnSearch;
	EditText txtSearch;	// search query
	Geocoder gc; // Android class for investigation and resolution of addresses
	private double lat;
	private double lon;
	private Button btnCancel;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_search);
		
		btnSearch = (Button) this.findViewById(R.id.btnSearch);
		txtSearch = (EditText) this.findViewById(R.id.searchTxt);
		gc = new Geocoder(this);
		
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Get the search address as string
				
				String addressInput = txtSearch.getText().toString();
				
				try {
					// Asks for at most 5 matches. Network or service failures throw and land in
					// the catch, so the screen stays open.
					List<Address> foundAddresses = gc.getFromLocationName(addressInput, 5); //Search address
	
					// With no match a toast with an error image is shown and the screen stays open
					// for another try.
					if(foundAddresses.size()==0) {
						
						Toast toast = Toast.makeText(Map_search.this, R.string.search_not_found, Toast.LENGTH_LONG);
						
						ImageView view = new ImageView(Map_search.this);
						view.setImageResource(R.drawable.error);
						
						ImageToast it = new ImageToast(toast,view);
						it.show();
					
						
						}
						
						else {
							// The loop runs from the last match to the first, so the best match's
							// coordinates, the first in the list, are returned.
							for(int i=foundAddresses.size()-1; i>=0; --i)
							{
								Address x = foundAddresses.get(i); //The first match in the list is kept
								
								lat = x.getLatitude();
								lon = x.getLongitude();
								
							}
						
							// Define intent and return
							
							Bundle mBundle = new Bundle();							
							mBundle.putDouble("LAT", lat);
							mBundle.putDouble("LON", lon);
							
							Intent mIntent = new Intent();
							mIntent.putExtras(mBundle);
							
							setResult(RESULT_OK, mIntent);
							Map_search.this.finish();
							
					}
					
					
				}	catch (Exception e){
					// No lookup service or network: say so, and stay for another try.
					Toast.makeText(Map_search.this, R.string.search_unavailable, Toast.LENGTH_LONG).show();
				}
			}
			
		});
				
		// Cancel button returns without a location
		
		btnCancel = (Button) findViewById(R.id.btn_cancel_search);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
						
			public void onClick(View view) {
				Intent mIntent = new Intent();
				// On cancel no LAT or LON extras are sent.
				setResult(RESULT_CANCELED, mIntent);
						
				Map_search.this.finish();
			}
		});
				
		setText();
		
		
	}
	
	private void setText() {
		btnSearch.setText(R.string.search);
		btnCancel.setText(R.string.back);
	}
}
