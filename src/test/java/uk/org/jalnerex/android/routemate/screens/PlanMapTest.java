/*
 * Robolectric tests for route planning on Plan_map. They cover adding waypoints through the point
 * menu and info screens, reordering and deleting them, saving the route, refusals on save and
 * search, and a picture from the app's own camera. They also cover start and end placement, zoom,
 * map mode and compass rotation. Each screen the map opens is built from the intent it started.
 * Its result is handed back with Phone.result, innermost screen first, as the system does when
 * they close. Saved routes are read back from internal storage as a .route file of
 * newline-separated fields.
 */
package uk.org.jalnerex.android.routemate.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.jalnerex.android.routemate.Phone.click;
import static uk.org.jalnerex.android.routemate.Phone.next;
import static uk.org.jalnerex.android.routemate.Phone.result;
import static uk.org.jalnerex.android.routemate.Phone.toast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.MapLocations;
import uk.org.jalnerex.android.routemate.Phone;
import uk.org.jalnerex.android.routemate.R;
import uk.org.jalnerex.android.routemate.RotateableMapView;

@RunWith(RobolectricTestRunner.class)
public class PlanMapTest {

	/** The map as the wizard opens it: start and end with their times, and the carer's name. */
	static Plan_map wizardMap(String name, boolean withStartEnd) {
		// Each point is seven fields: type, title, latitude and longitude in E6, time, picture and
		// position. Type 30002 is the start and 30003 the end, as the later tests check.
		ArrayList<String> points = withStartEnd ? new ArrayList<String>(Arrays.asList("30002", "Downing Street", "51503396",
				"-127640", "8:05", null, "0", "30003", "Trafalgar Square", "51508039", "-128068", "8:40", null, "0"))
				: new ArrayList<String>();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Plan_map.class).putExtra("FILENAME", name)
				.putExtra("LOAD", false).putExtra("STARTEND", withStartEnd).putExtra("CONTACT_NAME", "Ann Carer")
				.putStringArrayListExtra("POINTS", points);
		Plan_map map = Robolectric.buildActivity(Plan_map.class, i).setup().get();
		// Idling lets the map lay itself out, so it has a size and a projection before any tap.
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	/** The map of a route opened for editing, as Load hands it over. */
	private static Plan_map openedMap(String name, boolean challenge, ArrayList<String> points) {
		return Robolectric.buildActivity(Plan_map.class, new Intent(RuntimeEnvironment.getApplication(), Plan_map.class)
				.putExtra("FILENAME", name).putExtra("LOAD", true).putExtra("CHALLENGE", challenge).putExtra("CONTACT_NAME", "Ann Carer")
				.putStringArrayListExtra("POINTS", points)).setup().get();
	}

	/**
	 * A down and an up 50 ms apart at the same pixel make a tap rather than a drag.
	 */
	private static void tap(RotateableMapView v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static RotateableMapView mapView(Plan_map map) {
		return (RotateableMapView) map.findViewById(R.id.plan_mapview);
	}

	/**
	 * Returns the first waypoint (not start or end) with that title, or null when none is left.
	 */
	private static MapLocations waypoint(Plan_map map, String title) {
		for (MapLocations m : map.getMapLocations())
			if (m.getType() == Global.LOC_TYPE_POINT && m.getTitle().equals(title))
				return m;
		return null;
	}

	/** Taps the map where there is no point and adds a waypoint with that title (and picture). */
	private static void addWaypoint(Plan_map map, float x, float y, String title, Uri picture) {
		// With a URI, the picture comes through the GET_CONTENT chooser and is handed back as the
		// picked image. With null, the waypoint gets no picture.
		addWaypoint(map, x, y, title, info2 -> {
			if (picture != null) {
				click(info2, R.id.plan_map_pointinfo2_picbtn);
				AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(chooser).clickOnItem(1); // From SD Card
				Intent pick = shadowOf(info2).getNextStartedActivity();
				assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
				shadowOf(info2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
			}
			return info2;
		});
	}

	/**
	 * Walks the whole add flow: tap, point menu, title screen, picture screen. The picture step
	 * may swap the picture screen for a recreated one, which is why it returns the screen whose
	 * Next is pressed.
	 */
	private static void addWaypoint(Plan_map map, float x, float y, String title, UnaryOperator<Plan_map_pointinfo2> picture) {
		tap(mapView(map), x, y);
		Plan_map_pointmenu menu = next(map, Plan_map_pointmenu.class);
		click(menu, R.id.plan_map_pointmenu_btnPoint);
		Plan_map_pointinfo info = next(menu, Plan_map_pointinfo.class);
		click(info, R.id.plan_map_pointinfo_next);
		// Next with an empty title is refused with a toast, and no new screen opens.
		assertEquals(info.getString(R.string.enter_title), toast());
		((EditText) info.findViewById(R.id.plan_map_pointinfo_ettitle)).setText(title);
		click(info, R.id.plan_map_pointinfo_next);
		Plan_map_pointinfo2 info2 = next(info, Plan_map_pointinfo2.class);
		info2 = picture.apply(info2);
		click(info2, R.id.plan_map_pointinfo2_next);
		// Results go back innermost first: picture screen to title screen, title screen to point
		// menu, point menu to map. Each screen then acts on the result of the one above it.
		result(info, info2);
		result(menu, info);
		result(map, menu);
	}

	@Test
	public void waypointsAreAddedOrderedDeletedAndSaved() throws Exception {
		Phone.mediaStore();
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.TITLE, "lunch");
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// A bare media-store row with no image data is enough to give the picture a content URI.
		Uri picture = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		Plan_map map = wizardMap("Walk", true);
		RotateableMapView view = mapView(map);
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		// A wizard route opens centred on its start point.
		assertEquals(new GeoPoint(51503396, -127640), view.getMapCenter());
		float x = view.getWidth() / 2f + 40, y = view.getHeight() / 2f - 30;
		// The place under the tap is worked out beforehand, so the new waypoint's point can be
		// compared exactly.
		GeoPoint under = view.getProjection().fromPixels((int) x, (int) y);
		addWaypoint(map, x, y, "Lunch", picture);
		MapLocations lunch = waypoint(map, "Lunch");
		assertEquals(under, lunch.getPoint());
		assertEquals(picture.toString(), lunch.getPicture());
		// The first waypoint gets position 1; the saved file shows start and end with position 0.
		assertEquals(1, lunch.getPos());

		shadowOf(Looper.getMainLooper()).idle();
		float x2 = view.getWidth() / 2f - 60, y2 = view.getHeight() / 2f + 50;
		addWaypoint(map, x2, y2, "Friend", (Uri) null);
		assertEquals(2, waypoint(map, "Friend").getPos());

		// Point order: Lunch moves down, Friend comes first.
		assertTrue(shadowOf(map).clickMenuItem(Global.MENU_ITEM_POINT_ORDER));
		Plan_map_pointinfo_position order = next(map, Plan_map_pointinfo_position.class);
		ListView list = (ListView) order.findViewById(R.id.plan_map_pointPos_list);
		// The list is in position order, so row 0 is Lunch.
		shadowOf(list).performItemClick(0);
		click(order, R.id.plan_map_pointinfo_pos_down);
		assertEquals("Friend", list.getAdapter().getItem(0));
		click(order, R.id.plan_map_pointinfopos_next);
		result(map, order);
		// Positions on the map change only once the order screen's result is handed back.
		assertEquals(1, waypoint(map, "Friend").getPos());
		assertEquals(2, waypoint(map, "Lunch").getPos());

		// Tap on Friend: the hit menu deletes it and Lunch closes up to position 1.
		shadowOf(Looper.getMainLooper()).idle();
		// The waypoint's pixel comes from the projection, so the tap lands on it and opens the hit
		// menu instead of the point menu.
		android.graphics.Point at = view.getProjection().toPixels(waypoint(map, "Friend").getPoint(), null);
		tap(view, at.x, at.y);
		Plan_map_hitmenu hit = next(map, Plan_map_hitmenu.class);
		click(hit, R.id.plan_map_hitmenu_btndel);
		result(map, hit);
		assertNull(waypoint(map, "Friend"));
		assertEquals(1, waypoint(map, "Lunch").getPos());

		// External storage is reported as mounted, so the check at the end shows the route goes to
		// internal storage even when external storage is available.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		assertTrue(shadowOf(map).clickMenuItem(Global.MENU_ITEM_DONE));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A successful save finishes the map with ACT_FINISH.
		assertEquals(Global.ACT_FINISH, shadowOf(map).getResultCode());
		// The expected file is a blank first line and the carer's name, then seven lines per
		// point. The start time 8:05 is written back as 8:5, with no zero padding. A waypoint
		// without a time is written as null.
		assertEquals("\nAnn Carer\n30002\nDowning Street\n51503396\n-127640\n8:5\nnull\n0\n"
				+ "30003\nTrafalgar Square\n51508039\n-128068\n8:40\nnull\n0\n"
				+ "30001\nLunch\n" + under.getLatitudeE6() + "\n" + under.getLongitudeE6() + "\nnull\n" + picture + "\n1\n",
				FileOperations.readInternal(map, "Walk.route"));
		// Saved in the app's own storage only.
		assertFalse(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "RouteMate").exists());
	}

	@Test
	public void challengeRouteKeepsIconsAndTimesWhenPointsMoveOrGo() {
		// Challenge routes carry an eighth field per point: the marker icon.
		ArrayList<String> points = new ArrayList<String>(Arrays.asList("30002", "Start", "51503396", "-127640", "8:05", null, "0", "start"));
		String[] icons = { "marker_pirate_ship", "poi", "end" };
		for (int n = 1; n <= 3; n++)
			points.addAll(Arrays.asList("30001", "P" + n, "" + (51503396 - n * 300), "-127640", n == 2 ? "8:30" : "null", null, "" + n, icons[n - 1]));
		Plan_map map = openedMap("Pirates", true, points);
		assertTrue(shadowOf(map).clickMenuItem(Global.MENU_ITEM_POINT_ORDER));
		Plan_map_pointinfo_position order = next(map, Plan_map_pointinfo_position.class);
		ListView list = (ListView) order.findViewById(R.id.plan_map_pointPos_list);
		// Row 2 is P3; moving it up twice makes it first.
		shadowOf(list).performItemClick(2);
		click(order, R.id.plan_map_pointinfo_pos_up);
		click(order, R.id.plan_map_pointinfo_pos_up);
		assertEquals(Arrays.asList("P3", "P1", "P2"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
		click(order, R.id.plan_map_pointinfopos_next);
		result(map, order);
		assertEquals(1, waypoint(map, "P3").getPos());
		// Icons move with their waypoints: P3 keeps end, and P1 keeps marker_pirate_ship.
		assertEquals("end", waypoint(map, "P3").getIcon());
		assertEquals("marker_pirate_ship", waypoint(map, "P1").getIcon());

		// P3 goes: P2 closes up to position 2 and keeps its time.
		shadowOf(Looper.getMainLooper()).idle();
		android.graphics.Point at = mapView(map).getProjection().toPixels(waypoint(map, "P3").getPoint(), null);
		tap(mapView(map), at.x, at.y);
		Plan_map_hitmenu hit = next(map, Plan_map_hitmenu.class);
		click(hit, R.id.plan_map_hitmenu_btndel);
		result(map, hit);
		assertNull(waypoint(map, "P3"));
		assertEquals(2, waypoint(map, "P2").getPos());
		// Reads the minutes of P2's time to show its 8:30 survived the renumbering.
		assertEquals(30, waypoint(map, "P2").getTime().getMinutes());
	}

	@Test
	public void newWaypointFillsAGapInTheOrder() {
		// A route from the console whose second waypoint was taken out.
		ArrayList<String> points = new ArrayList<String>(Arrays.asList("30002", "Start", "51503396", "-127640", "8:05", null, "0",
				"30001", "P1", "51503096", "-127640", "null", null, "1", "30001", "P3", "51502796", "-127640", "null", null, "3"));
		Plan_map map = openedMap("Gap", false, points);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(map).clickMenuItem(Global.MENU_ITEM_POINT_ORDER));
		ListView order = (ListView) next(map, Plan_map_pointinfo_position.class).findViewById(R.id.plan_map_pointPos_list);
		// The order list holds only the two waypoints; the start is not listed.
		assertEquals(2, order.getAdapter().getCount());
		addWaypoint(map, mapView(map).getWidth() / 2f + 60, mapView(map).getHeight() / 2f, "P2", (Uri) null);
		// The new waypoint takes the free position 2 between 1 and 3, rather than going after the
		// last.
		assertEquals(2, waypoint(map, "P2").getPos());
	}

	@Test
	public void saveAndSearchRefusals() throws Exception {
		// With no start or end, Done is refused with a toast and the map stays open.
		Plan_map empty = wizardMap("Empty", false);
		assertTrue(shadowOf(empty).clickMenuItem(Global.MENU_ITEM_DONE));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(empty.getString(R.string.set_start_end), toast());
		assertFalse(empty.isFinishing());

		// An existing Taken.route makes the second save refuse with name_exists and leaves that
		// file unchanged.
		FileOperations.saveInternal(empty, "Taken.route", "\nx\n");
		Plan_map taken = wizardMap("Taken", true);
		assertTrue(shadowOf(taken).clickMenuItem(Global.MENU_ITEM_DONE));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(taken.getString(R.string.name_exists), toast());
		assertEquals("\nx\n", FileOperations.readInternal(taken, "Taken.route"));

		assertTrue(shadowOf(taken).clickMenuItem(Global.MENU_ITEM_SEARCH));
		// Search answers a place it cannot find with a toast and stays open. A found place is
		// handed back to the map as a result.
		Map_search search = next(taken, Map_search.class);
		((EditText) search.findViewById(R.id.searchTxt)).setText("Atlantis");
		click(search, R.id.btnSearch);
		assertEquals(search.getString(R.string.search_not_found), toast());
		((EditText) search.findViewById(R.id.searchTxt)).setText("London"); // several: the first is the best
		click(search, R.id.btnSearch);
		result(taken, search);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new GeoPoint(51503396, -127640), mapView(taken).getMapCenter());
	}

	@Test
	public void waypointPictureFromTheAppsOwnCamera() throws Exception {
		Phone.mediaStore();
		// A 40×30 image encoded as JPEG gives known bytes to compare with the file the camera
		// saves, and a known width for the preview.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		Plan_map map = wizardMap("Cam", true);
		RotateableMapView view = mapView(map);
		addWaypoint(map, view.getWidth() / 2f + 40, view.getHeight() / 2f - 30, "View", info2 -> {
			click(info2, R.id.plan_map_pointinfo2_picbtn);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // From Camera
			Intent request = shadowOf(info2).getNextStartedActivity();
			// The camera request resolves to the app's own ImageCapture activity.
			ResolveInfo camera = info2.getPackageManager().resolveActivity(request, 0);
			assertEquals(ImageCapture.class.getName(), camera.activityInfo.name);
			ImageCapture cam = Robolectric.buildActivity(ImageCapture.class, new Intent(request)).setup().get();
			SurfaceHolder holder = ((SurfaceView) cam.findViewById(R.id.cam_surface)).getHolder();
			cam.surfaceCreated(holder);
			cam.surfaceChanged(holder, 0, 320, 240);
			click(cam, R.id.cam_take);
			click(cam, R.id.cam_back); // Take another: the request's target stays
			click(cam, R.id.cam_take);
			cam.mPictureCallbackJpeg.onPictureTaken(jpeg.toByteArray(), null); // as the camera hands it over
			click(cam, R.id.cam_take); // Save
			// Meanwhile the system had closed the waypoint screen; it is made again with its state.
			Bundle state = new Bundle();
			info2.onSaveInstanceState(state);
			Plan_map_pointinfo2 again = Robolectric.buildActivity(Plan_map_pointinfo2.class, info2.getIntent()).setup(state).get();
			// The camera's result is delivered by hand to the recreated screen, with ACT_IMG_TAKE
			// as the request code.
			again.onActivityResult(Global.ACT_IMG_TAKE, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
			ImageView pic = (ImageView) again.findViewById(R.id.plan_map_pointinfo2_pic);
			// The scan completes in the background; then the picture shows instead of the placeholder.
			Phone.waitFor(() -> ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 40);
			// Returning the recreated screen makes addWaypoint press Next on it and pass its
			// result on, not the closed original's.
			return again;
		});

		assertTrue(shadowOf(map).clickMenuItem(Global.MENU_ITEM_DONE));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Index 21 after splitting: 0 is the blank line, 1 the name, 2–8 the start, 9–15 the end
		// and 16–22 the waypoint. Its picture is the sixth field, 16 + 5 = 21.
		String picture = FileOperations.readInternal(map, "Cam.route").split("\n")[21]; // the waypoint's picture
		assertTrue(picture.matches("content://media/external/images/media/\\d+"));
		Cursor row = map.getContentResolver().query(Uri.parse(picture), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		assertTrue(row.moveToFirst());
		// The row's DATA path holds exactly the JPEG bytes handed to the picture callback.
		assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(row.getString(0)).toPath()));
	}

	@Test
	public void startEndMapModeAndCompass() throws Exception {
		android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		// Registering an orientation sensor lets rotate mode receive compass readings later in the
		// test.
		android.hardware.Sensor compass = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(compass);
		Plan_map map = wizardMap("Walk", false);
		RotateableMapView view = mapView(map);
		// Cleared so the first point placed is at index 0.
		map.getMapLocations().clear();
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		// The centre is moved onto Trafalgar Square, so tapping the middle of the view places a
		// point there.
		view.getController().animateTo(new GeoPoint(51508039, -128068));
		shadowOf(Looper.getMainLooper()).idle();
		tap(view, cx, cy);
		Plan_map_pointmenu menu = next(map, Plan_map_pointmenu.class);
		click(menu, R.id.plan_map_pointmenu_btnEnd);
		result(map, menu);
		// Placing the end opens a time picker; 8:40 becomes the end's time.
		android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(8, 40);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MapLocations end = map.getMapLocations().get(0);
		assertEquals(30003, end.getType());
		// The end's title is the full address of the tapped place, not a typed name.
		assertEquals("Trafalgar Square, London WC2N 5DN, United Kingdom", end.getTitle());
		assertEquals(view.getMapCenter(), end.getPoint());
		assertEquals(40, end.getTime().getMinutes());

		tap(view, cx, cy);
		menu = next(map, Plan_map_pointmenu.class);
		click(menu, R.id.plan_map_pointmenu_btnStart);
		result(map, menu);
		((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the start's time goes on to Plan_alarm_days.
		assertEquals(Plan_alarm_days.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// The start is added after the end, so it sits at index 1.
		assertEquals(30002, map.getMapLocations().get(1).getType());

		// This is the latitude at the top-left pixel. Zooming in narrows the view around the
		// centre, so it must drop.
		int zoom = view.getProjection().fromPixels(0, 0).getLatitudeE6();
		click(map, R.id.plan_map_btnZoomIn);
		assertTrue(view.getProjection().fromPixels(0, 0).getLatitudeE6() < zoom);

		assertTrue(shadowOf(map).clickMenuItem(Global.MENU_ITEM_MODE));
		Map_mode mode = next(map, Map_mode.class);
		((android.widget.RadioButton) mode.findViewById(R.id.map_mode_sat)).setChecked(true);
		((android.widget.CheckBox) mode.findViewById(R.id.map_mode_rotate)).setChecked(true);
		click(mode, R.id.map_mode_btn);
		result(map, mode);
		assertTrue(view.isSatellite());
		assertTrue(view.isRotate());
		// An orientation reading of 90 turns the map to 90 degrees while rotate mode is on.
		shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(compass).setValues(new float[] { 90, 0, 0 }).build());
		assertEquals(90, view.getRotation(), 0.01);
		// A one-element array lets the anonymous overlay count its draws.
		int[] drawn = { 0 };
		view.getOverlays().add(new com.google.android.maps.Overlay() {
			public void draw(Canvas c, com.google.android.maps.MapView v, boolean shadow) {
				drawn[0]++;
			}
		});
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// One draw of the rotated view draws the added overlay exactly once.
		assertEquals(1, drawn[0]);
	}
}
