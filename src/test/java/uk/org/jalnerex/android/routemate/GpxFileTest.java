/*
 * Robolectric tests for GpxFile. They cover recording a first trip, merging a repeated trip's
 * times into an existing recording, and the arrival estimate. Every point lies due north of one
 * fixed start, so distances are exact metres along a single meridian and are easy to check.
 */
package uk.org.jalnerex.android.routemate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.GeoPoint;

import java.sql.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.org.jalnerex.android.routemate.screens.Main;

@RunWith(RobolectricTestRunner.class)
public class GpxFileTest {
	/**
	 * Latitude 51.5° and longitude -0.12764°, both in micro-degrees (E6).
	 */
	private static final GeoPoint START = new GeoPoint(51500000, -127640);

	/** A point the given number of metres north of the start. */
	private static GeoPoint north(double metres) {
		// One micro-degree of latitude is about 0.11119 m, so 150 m becomes round(150 / 0.11119) =
		// 1349 units added to the start's latitude.
		return new GeoPoint(START.getLatitudeE6() + (int) Math.round(metres / 0.11119), START.getLongitudeE6());
	}

	private static Main activity() {
		return Robolectric.setupActivity(Main.class);
	}

	@Test
	public void firstTripMeasuresTheEndFromTheLastPointRecorded() {
		Main a = activity();
		GpxFile gpx = new GpxFile(a);
		// No New.gpx exists yet in this test, so the trip is recorded from scratch.
		gpx.loadFile("New");
		gpx.findIndex(START, new Time(0));
		gpx.checkTrackPoint(north(150), new Time(60000));
		gpx.setTrackPoint(north(200), new Time(80000));
		gpx.createFile();
		String file = FileOperations.readInternal(a, "New.gpx");
		String[] dist = file.split("<distFromPrev>");
		// Splitting on the tag gives a leading piece plus one piece per point. That is four
		// pieces: the start, the checked point at 150 m, and the last point 50 m further on.
		assertEquals(4, dist.length);
		assertEquals(150, Float.parseFloat(dist[2].substring(0, dist[2].indexOf('<'))), 1);
		assertEquals(50, Float.parseFloat(dist[3].substring(0, dist[3].indexOf('<'))), 1);
	}

	/**
	 * Saves a recording used once, with points at 0, 1000 and 2000 m north, reached at 0, 100 and
	 * 200 s.
	 */
	private static void recorded(Main a) {
		FileOperations.saveInternal(a, "Old.gpx", "<gpx><metadata><time>0</time></metadata><extensions><times_used>1</times_used></extensions><trk>"
				+ "<trkpt lat=\"51.5\" lon=\"-0.12764\"><time>0</time><extensions><distFromPrev>0.0</distFromPrev></extensions></trkpt>"
				+ "<trkpt lat=\"" + north(1000).getLatitudeE6() / 1e6 + "\" lon=\"-0.12764\"><time>100000</time><extensions><distFromPrev>1000.0</distFromPrev></extensions></trkpt>"
				+ "<trkpt lat=\"" + north(2000).getLatitudeE6() / 1e6 + "\" lon=\"-0.12764\"><time>200000</time><extensions><distFromPrev>1000.0</distFromPrev></extensions></trkpt></trk></gpx>");
	}

	@Test
	public void eachTripsTimesAreAveragedIntoTheRecording() {
		Main a = activity();
		recorded(a);
		GpxFile gpx = new GpxFile(a);
		assertTrue(gpx.loadFile("Old"));
		gpx.findIndex(START, new Time(0));
		assertTrue(gpx.checkTrackPoint(north(1000), new Time(100000)));
		assertEquals(1, gpx.atIndex());
		// When the file is written, times_used goes from 1 to 2, and each point's time becomes the
		// mean of the stored trip and this trip.
		gpx.checkTrackPoint(north(2000), new Time(300000));
		gpx.createFile();
		String file = FileOperations.readInternal(a, "Old.gpx");
		assertTrue(file, file.contains("<times_used>2</times_used>"));
		assertTrue(file, file.contains("<time>100000</time>")); // 100 s both times
		assertTrue(file, file.contains("<time>250000</time>")); // 200 s, then 300 s
	}

	@Test
	public void arrivalEstimateCountsTheDistanceLeft() {
		Main a = activity();
		recorded(a);
		GpxFile gpx = new GpxFile(a);
		gpx.loadFile("Old");
		gpx.findIndex(START, new Time(0));
		long eta = gpx.calculateEta(north(100), new Time(100000));
		// 100 m in 100 s with 1900 m left: 1900 s more.
		assertEquals(1900000, eta, 40000);
		assertTrue(gpx.checkTrackPoint(north(100), new Time(100000)));
		// A point 20000 E6 units east of the start (about 1.4 km at this latitude) is not accepted
		// as a point on the recorded track.
		assertTrue(!gpx.checkTrackPoint(new GeoPoint(START.getLatitudeE6(), START.getLongitudeE6() + 20000), new Time(110000)));
	}
}
