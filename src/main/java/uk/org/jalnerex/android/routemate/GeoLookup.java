/*
 * Wraps Android's Geocoder for two lookups that share one address formatter. coordinateLookup
 * turns a GeoPoint into a single comma-joined address string, or an empty string if nothing came
 * back. locationSearch turns free text into a Bundle whose FOUND flag is set only for exactly one
 * match, and on every path shows a long toast pairing an outcome icon with the message via
 * ImageToast. The Geocoder is built once in the constructor from the given Context and reused by
 * both lookups.
 */
package uk.org.jalnerex.android.routemate;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;

public class GeoLookup
{
	private Context context;
	private Geocoder gc;
	
	
    public GeoLookup(Context c)
    {
    	context = c;

		gc = new Geocoder(context);
    }
    
    public String coordinateLookup(GeoPoint myGeo)
    {
		List<Address> foundAddresses = null;
		try {
			// GeoPoint holds integer microdegrees, so dividing by 1.0E6 gives degrees (51500000
			// becomes 51.5); at most one result is requested.
			foundAddresses = gc.getFromLocation(myGeo.getLatitudeE6() / 1.0E6, myGeo.getLongitudeE6() / 1.0E6, 1);
		} catch (IOException e) {
			//network or IO problem
			Log.w(getClass().getSimpleName(), "Geocoder.coordinateLookup: the network is unavailable or another I/O problem has occured");
			// Callers get the same empty string for an I/O failure as for no match, so they cannot
			// tell the two apart.
			return "";
		}
		if (foundAddresses != null && !foundAddresses.isEmpty())
		{
			return parseAddress(foundAddresses.get(0));
		}
		else
		{
	    	return "";
		}
    }
    
    public Bundle locationSearch(String addressInput)
    {
    	Log.i(getClass().getSimpleName(), "locationSearch: " + addressInput);
    	Bundle address = new Bundle();
    	String tmp = "";
		String addrs = "";
		
		// The icon starts as the error image and keeps it on every exception path, because only
		// the result branches change imgId.
		ImageView v = new ImageView(context);
		int imgId = R.drawable.error;
		
		// FOUND defaults to false, and only the single-match branch sets it true, so callers must
		// check it before reading LAT, LON or ADDRESS.
		address.putBoolean("FOUND", false);
		
		try 
		{
			// Up to five matches are requested, so that an ambiguous query can be listed for the
			// user.
			List<Address> foundAddresses = gc.getFromLocationName(addressInput, 5);
					
			if (foundAddresses.size() == 0)
			{
				tmp = context.getString(R.string.search_not_found);
				imgId = R.drawable.question;
			}
			else if (foundAddresses.size() > 1) 
			{
				tmp = context.getString(R.string.search_found_multiple);
				imgId = R.drawable.question;
				// With several matches each formatted address goes on its own line of the toast,
				// but nothing is put in the bundle.
				for (Address a : foundAddresses) 
				{
					addrs += "\n" + parseAddress(a);
			    }
			}
			else
			{
				tmp = context.getString(R.string.search_found);
				imgId = R.drawable.ok;
				Address a = foundAddresses.get(0);
				
				address.putBoolean("FOUND", true);
				// Degrees times 1E6 are cast to int, which truncates toward zero, so 51.5 becomes
				// "51500000", the same microdegree scale GeoPoint uses.
				address.putString("LAT", Integer.toString((int)(a.getLatitude() * 1E6)));
				address.putString("LON", Integer.toString((int)(a.getLongitude() * 1E6)));
				address.putParcelable("ADDRESS", a);
				addrs += "\n" + parseAddress(a);
			}
		} 
		catch (IllegalArgumentException e) 
		{
			// null locationName argument
			Log.w(getClass().getSimpleName(), "Geocoder.locationSearch: locationName is null - addressInput:" + addressInput);
			tmp = context.getString(R.string.search_null);
		} 
		catch (IOException e) 
		{
			// network or IO problem
			Log.w(getClass().getSimpleName(), "Geocoder.locationSearch: the network is unavailable or another I/O problem has occured - addressInput:" + addressInput);
			tmp = context.getString(R.string.search_unavailable);
		}
		catch (Exception e) 
		{
			// undefined
			Log.w(getClass().getSimpleName(), "Geocoder locationSearch: undefined error - addressInput:" + addressInput);
			Log.i(getClass().getSimpleName(), "Geocoder locationSearch: Exception - error string: " + e.toString());
			Log.i(getClass().getSimpleName(), "Geocoder locationSearch: Exception - getLocalizedMessage: " + e.getLocalizedMessage());
			Log.i(getClass().getSimpleName(), "Geocoder locationSearch: Exception - getMessage: " + e.getMessage());
			tmp = context.getString(R.string.search_fail);
		}
			
		v.setImageResource(imgId);	
		// The outcome message and any listed addresses share one long toast, and ImageToast places
		// the chosen icon beside it.
		Toast toast = Toast.makeText(context, tmp + addrs, Toast.LENGTH_LONG);
		final ImageToast it = new ImageToast(toast,v);
		it.show();
		
		return address;
    }
    
    private String parseAddress(Address a)
    {
    	String tmp = "";
		// The bound is inclusive because getMaxAddressLineIndex is the last valid index; null
		// lines are skipped, and ", " goes only between kept parts, giving for example "1 High St,
		// Town, UK".
		for (int ii = 0; ii <= a.getMaxAddressLineIndex(); ii++) 
		{
			if (a.getAddressLine(ii) != null)
	    	tmp += (tmp.length() == 0 ?"":", ") + a.getAddressLine(ii);
		}
		tmp += (a.getCountryName() == null ? "":", " + a.getCountryName());

		Log.i(getClass().getSimpleName(), a.toString());
		
    	return tmp;
    }
}
