// Stand-in for the phone's geocoder, for the tests: a phone's geocoding comes from a server that
// isn't here, and Robolectric's own shadow answers one fixed list. This shadow of
// android.location.Geocoder answers from the small gazetteer in stubs/phone/gazetteer.txt.
package uk.org.jalnerex.android.routemate.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PhoneGeocoder {

	private static List<Address> gazetteer;

	private static synchronized List<Address> places() {
		if (gazetteer == null) {
			gazetteer = new ArrayList<Address>();
			try {
				for (String line : Files.readAllLines(Paths.get("stubs/phone/gazetteer.txt"), StandardCharsets.UTF_8)) {
					if (line.startsWith("#") || line.trim().isEmpty())
						continue;
					String[] f = line.split("\\|");
					Address a = new Address(Locale.UK);
					a.setLatitude(Double.parseDouble(f[0]));
					a.setLongitude(Double.parseDouble(f[1]));
					a.setAddressLine(0, f[2]);
					a.setAddressLine(1, f[3]);
					a.setThoroughfare(f[2]);
					a.setLocality(f[3]);
					a.setCountryName(f[4]);
					gazetteer.add(a);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return gazetteer;
	}

	private static String whole(Address a) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
			s.append(a.getAddressLine(i)).append(' ');
		return s.append(a.getCountryName()).toString().toLowerCase(Locale.ROOT);
	}

	@Implementation
	protected static boolean isPresent() {
		// Always true in this stub, unlike Geocoder, whose answer depends on whether the device
		// has a geocoding service.
		return true;
	}

	private static float metres(double latitude, double longitude, Address a) {
		float[] d = new float[1];
		Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), d);
		return d[0];
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> near = new ArrayList<Address>();
		for (Address a : places())
			if (metres(latitude, longitude, a) <= 100)
				near.add(a);
		near.sort(Comparator.comparingDouble(a -> metres(latitude, longitude, a)));
		return near.subList(0, Math.min(maxResults, near.size()));
	}

	/**
	 * Ignores the four bounding-box arguments, unlike Geocoder, which uses them to bound the
	 * results.
	 */
	@Implementation
	protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
			double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
			Geocoder.GeocodeListener listener) {
		if (locationName == null)
			throw new IllegalArgumentException("locationName == null");
		String[] words = locationName.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
		List<Address> found = new ArrayList<Address>();
		for (Address a : places()) {
			String text = whole(a);
			boolean all = true;
			for (String w : words)
				all &= text.contains(w);
			if (all && found.size() < maxResults)
				found.add(a);
		}
		listener.onGeocode(found);
	}
}
