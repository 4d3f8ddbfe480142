/*
 * Robolectric tests that drive the app's screens as a user would. Each test saves route text in
 * internal storage and opens it through Main and Load. It then feeds simulated GPS positions along
 * the straight line from Downing Street to Trafalgar Square, and checks the map's texts, dialogs,
 * recorded GPX, started screens and sent messages. Setup turns GPS on, gives every media file a
 * fixed length and stores two contacts. Teardown restores two static Global settings that some
 * tests change. Helpers build the route text, turn a fraction of the way into coordinates, and
 * idle the main looper so posted work runs before each assertion.
 */
package uk.org.jalnerex.android.routemate.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.jalnerex.android.routemate.Phone.click;
import static uk.org.jalnerex.android.routemate.Phone.next;
import static uk.org.jalnerex.android.routemate.Phone.result;
import static uk.org.jalnerex.android.routemate.Phone.toast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.Phone;
import uk.org.jalnerex.android.routemate.R;
import uk.org.jalnerex.android.routemate.RotateableMapView;

@RunWith(RobolectricTestRunner.class)
public class UseRouteTest {
	// Downing Street to Trafalgar Square, about 517 m, with three waypoints on the way.
	static final int SLAT = 51503396, SLNG = -127640, ELAT = 51508039, ELNG = -128068;

	/**
	 * The application context, set afresh before each test.
	 */
	private Context app;

	@Before
	public void phone() {
		app = RuntimeEnvironment.getApplication();
		// GPS is on by default; the settings test turns it off itself.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Every media source reports a 300 ms duration and no preparation delay, so any sound the
		// app plays can be prepared without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// The SOS test relies on these two contacts: one with a number, and one whose number is
		// null.
		Phone.contacts("Ann Carer", "07700900123", "No Phone", null);
	}

	@After
	public void settings() {
		// Static fields outlive a single test, so values set by the route-management and distance
		// tests are put back here.
		Global.isRouteManAllowed = false;
		Global.MAX_DISTANCE = 50;
	}

	/**
	 * Straight-line interpolation in millionths of a degree, where f is the fraction of the way.
	 * For example, lat(0.5) = round(51503396 + 4643 × 0.5) = 51505718.
	 */
	static int lat(double f) {
		return (int) Math.round(SLAT + (ELAT - SLAT) * f);
	}

	/**
	 * For example, lng(0.5) = round(-127640 + (-428) × 0.5) = -127854.
	 */
	static int lng(double f) {
		return (int) Math.round(SLNG + (ELNG - SLNG) * f);
	}

	/** The route as Plan_map saves it: start and end with their times, and three waypoints. */
	static String route(String start, String end, String contact) {
		// Each point is written as seven lines: type code, title, latitude, longitude, time, a
		// literal "null" and an index. The start (30002) and end (30003) both have index 0.
		StringBuilder s = new StringBuilder("\n" + contact + "\n30002\nDowning Street\n" + SLAT + "\n" + SLNG + "\n" + start + "\nnull\n0\n");
		s.append("30003\nTrafalgar Square\n" + ELAT + "\n" + ELNG + "\n" + end + "\nnull\n0\n");
		String[] titles = { "Post box", "Cafe", "Bank" };
		// The three waypoints sit at 0.25, 0.5 and 0.75 of the way, with no time and indexes 1 to
		// 3.
		for (int i = 0; i < 3; i++)
			s.append("30001\n" + titles[i] + "\n" + lat(0.25 * (i + 1)) + "\n" + lng(0.25 * (i + 1)) + "\nnull\nnull\n" + (i + 1) + "\n");
		return s.toString();
	}

	static String hm(Calendar c) {
		// Minutes are not zero-padded, so 8:05 becomes "8:5", the same form the other tests store.
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	/** Opens the route from Main's Use button, as the user does. */
	private Use_map use(String name) {
		Main main = Robolectric.setupActivity(Main.class);
		click(main, R.id.main_use);
		Load load = next(main, Load.class);
		// Clicks every list entry whose text equals the name; route entries are listed without
		// their ".route" ending.
		for (int i = 0; i < load.getListAdapter().getCount(); i++)
			if (name.equals(load.getListAdapter().getItem(i)))
				shadowOf(load.getListView()).performItemClick(i);
		return next(load, Use_map.class);
	}

	private void fix(double latE6, double lngE6) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// Positions are given in millionths of a degree, so dividing by 1E6 gives degrees.
		l.setLatitude(latE6 / 1E6);
		l.setLongitude(lngE6 / 1E6);
		// Stamped with the current time, so consecutive positions carry increasing times.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling runs the location callbacks before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long time(String trkpt) {
		// The number starts 6 characters after "<time>", the length of that tag. A chunk without
		// both tags makes substring throw.
		return Long.parseLong(trkpt.substring(trkpt.indexOf("<time>") + 6, trkpt.indexOf("</time>")));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void draw(Use_map map) {
		RotateableMapView v = (RotateableMapView) map.findViewById(R.id.use_mapview);
		// The canvas is at least 1×1 because an unlaid-out view can measure 0, and
		// Bitmap.createBitmap rejects a zero width or height.
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	private static void dismissDialogs() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
		// Idling lets any dismiss handlers run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstTripRecordsAndLaterTripsFollowTheRecording() throws Exception {
		Calendar later = Calendar.getInstance();
		// The end time lies an hour ahead and the start is 0:0, so the first trip is not late.
		later.add(Calendar.HOUR_OF_DAY, 1);
		FileOperations.saveInternal(app, "Walk.route", route("0:0", hm(later), "Ann Carer"));

		Use_map map = use("Walk");
		// No recording exists yet, so the on-route indicator stays hidden.
		assertEquals(View.INVISIBLE, map.findViewById(R.id.use_map_onroute_text).getVisibility());
		assertEquals(app.getString(R.string.first_trip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		dismissDialogs();
		fix(SLAT + 2000, SLNG); // 220 m away: not yet at the start
		// A position short of the start must not begin a recording.
		assertFalse(new File(app.getFilesDir(), "Walk.gpx").exists());
		Thread.sleep(1000); // the walk to the start
		// Eleven positions, each a tenth of the way apart. The first lands on the start and brings
		// up the recording dialog; the last lands on the end.
		for (int i = 0; i <= 10; i++) {
			fix(lat(i / 10.0), lng(i / 10.0));
			if (i == 0)
				assertEquals(app.getString(R.string.recording), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			dismissDialogs();
		}
		String gpx = FileOperations.readInternal(app, "Walk.gpx");
		assertNotNull(gpx);
		String[] points = gpx.split("<trkpt");
		assertEquals(7, points.length - 1); // the start, one every 100 m, and the end
		for (int i = 2; i < points.length; i++) // times count from the start point
			assertTrue(time(points[i]) >= time(points[i - 1]));
		// Arriving at the end writes the trip count into the recording.
		assertTrue(gpx.contains("<times_used>1</times_used>"));
		AlertDialog arrived = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.arrived), shadowOf(arrived).getTitle());
		// Confirming the arrival dialog ends the map screen with ACT_FINISH.
		arrived.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Global.ACT_FINISH, shadowOf(map).getResultCode());
		assertTrue(map.isFinishing());

		// Second trip: the indicators come from the recording.
		map = use("Walk");
		// The recording from the first trip now exists, so the indicator is shown.
		assertEquals(View.VISIBLE, map.findViewById(R.id.use_map_onroute_text).getVisibility());
		for (int i = 0; i <= 8; i++) {
			fix(lat(i / 10.0), lng(i / 10.0));
			// The short sleep makes each position carry a later time than the one before.
			Thread.sleep(20);
		}
		assertEquals(app.getString(R.string.yes), text(map, R.id.use_map_onroute_text));
		assertEquals(app.getString(R.string.yes), text(map, R.id.use_map_ontime_text));
		String[] eta = text(map, R.id.use_map_arrive_text).split(":");
		Calendar now = Calendar.getInstance();
		int etaMinutes = Integer.parseInt(eta[0]) * 60 + Integer.parseInt(eta[1]);
		int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// The recorded walk lasted about a second, so the ETA is now or one minute later. The
		// modulo covers midnight: at 23:59 nowMinutes is 1439, and the accepted next minute is
		// (1439 + 1) % 1440 = 0.
		assertTrue(etaMinutes == nowMinutes || etaMinutes == (nowMinutes + 1) % 1440);
		fix(SLAT, SLNG - 5000); // 350 m off to the side
		assertEquals(app.getString(R.string.no), text(map, R.id.use_map_onroute_text));
		fix(lat(1), lng(1));
		// Reaching the end a second time raises the count to 2.
		assertTrue(FileOperations.readInternal(app, "Walk.gpx").contains("<times_used>2</times_used>"));
	}

	@Test
	public void gpsSwitchedOnInTheSettingsIsFollowedOnReturn() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		FileOperations.saveInternal(app, "Walk.route", route("8:5", "8:40", "Ann Carer"));
		Use_map map = use("Walk");
		// Only the GPS alert is answered; any other dialogs shown are left open.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (app.getString(R.string.gps_alert).equals(shadowOf((AlertDialog) d).getTitle().toString()))
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Agreeing to the alert opens the system's location settings screen.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		map.onResume(); // back from the settings
		dismissDialogs();
		fix(lat(0), lng(0));
		dismissDialogs();
		// After GPS comes on and the start is reached, the next point is the first waypoint.
		assertEquals("Post box", text(map, R.id.use_map_nextp_text));
	}

	@Test
	public void waypointShowsItsBoxAndTheQuizLeadsToTheNext() throws Exception {
		FileOperations.saveInternal(app, "Walk.route", route("8:5", "8:40", "Ann Carer"));
		Use_map map = use("Walk");
		dismissDialogs();
		fix(lat(0), lng(0));
		dismissDialogs();
		assertEquals("Post box", text(map, R.id.use_map_nextp_text));
		// A position exactly on the first waypoint.
		fix(lat(0.25), lng(0.25));
		// The map is drawn before the transbox is checked.
		draw(map);
		assertEquals(View.VISIBLE, map.findViewById(R.id.use_transbox).getVisibility());
		assertEquals("Post box", text(map, R.id.use_transbox_title));
		click(map, R.id.use_transbox_view);
		Use_map_pointinfo info = next(map, Use_map_pointinfo.class);
		assertEquals("Post box", text(info, R.id.use_map_pointinfo_title));

		// Going on from the waypoint opens the quiz screen.
		click(map, R.id.use_transbox_nextp);
		Use_quiz quiz = next(map, Use_quiz.class);
		ImageView[] pics = { (ImageView) quiz.findViewById(R.id.use_quiz_pic1), (ImageView) quiz.findViewById(R.id.use_quiz_pic2),
				(ImageView) quiz.findViewById(R.id.use_quiz_pic3) };
		// The right picture is not known here, so each one is tried in turn. A wrong one shows
		// "try again" and is hidden; the right one finishes the quiz.
		for (ImageView pic : pics) {
			click(quiz, pic.getId());
			if (quiz.isFinishing())
				break;
			assertEquals(app.getString(R.string.try_again), toast());
			assertEquals(View.INVISIBLE, pic.getVisibility());
		}
		assertTrue(quiz.isFinishing());
		assertEquals(app.getString(R.string.well_done), toast());
		// Hands the quiz's result back to the map, which then moves on to the second waypoint.
		result(map, quiz);
		assertEquals("Cafe", text(map, R.id.use_map_nextp_text));
	}

	@Test
	public void sosTextsTheCarersNumberWithTheAddress() throws Exception {
		FileOperations.saveInternal(app, "Walk.route", route("8:5", "8:40", "Ann Carer"));
		FileOperations.saveInternal(app, "Lone.route", route("8:5", "8:40", "No Phone"));
		Use_map map = use("Walk");
		// Idling runs the map's pending start-up work before the menu is used.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(map).clickMenuItem(Global.MENU_ITEM_SOS);
		assertEquals(app.getString(R.string.message_sent), toast());
		org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("07700900123", sms.getDestinationAddress());
		// The parts are joined because a multipart message may split the text.
		assertEquals("I need help. I am at 10 Downing Street, London SW1A 2AA, United Kingdom", String.join("", sms.getParts()));

		map = use("Lone");
		shadowOf(map).clickMenuItem(Global.MENU_ITEM_SOS);
		// The contact with a null number makes the SOS fail.
		assertEquals(app.getString(R.string.message_failed), toast());
	}

	/** Long-presses the first route, picks the menu item and answers yes. */
	private static void manage(Load load, int item) {
		// Long-presses position 0 with no child view, which opens the management dialog for the
		// first route.
		load.getListView().getOnItemLongClickListener().onItemLongClick(load.getListView(), null, 0, 0);
		// The item index selects the action: 1 resets and 2 deletes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void routeManagementResetsAndDeletes() throws Exception {
		Global.isRouteManAllowed = true;
		// All three files get the same text; only their existence is checked.
		for (String f : new String[] { "Walk.route", "Walk.gpx", "Walk.json" })
			FileOperations.saveInternal(app, f, route("8:5", "8:40", "Ann Carer"));
		Main main = Robolectric.setupActivity(Main.class);
		click(main, R.id.main_use);
		Load load = next(main, Load.class);
		manage(load, 1); // reset
		// A reset removes the recording but keeps the route.
		assertFalse(new File(app.getFilesDir(), "Walk.gpx").exists());
		assertTrue(new File(app.getFilesDir(), "Walk.route").exists());

		// The second action runs on a fresh Load built from the same intent.
		load = Robolectric.buildActivity(Load.class, load.getIntent()).setup().get();
		manage(load, 2); // delete
		assertFalse(new File(app.getFilesDir(), "Walk.route").exists());
		// Deleting removes the route and its JSON as well.
		assertFalse(new File(app.getFilesDir(), "Walk.json").exists());
	}

	private static int minutes(String hm) {
		String[] p = hm.split(":");
		// For example, "8:40" gives 8 × 60 + 40 = 520.
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	private static void pick(Activity a, int picker, int minutesOfDay) {
		android.widget.TimePicker p = (android.widget.TimePicker) a.findViewById(picker);
		// For example, 485 minutes sets 8 hours and 5 minutes.
		p.setCurrentHour(minutesOfDay / 60);
		p.setCurrentMinute(minutesOfDay % 60);
	}

	@Test
	public void lateArrivalOpensUseLateAndANewTimeIsStored() throws Exception {
		if (Calendar.getInstance().get(Calendar.SECOND) > 50)
			Thread.sleep(11000); // the trip must begin before the end time's minute
		Calendar begin = Calendar.getInstance();
		Calendar end = (Calendar) begin.clone();
		end.add(Calendar.MINUTE, 1);
		FileOperations.saveInternal(app, "Late.route", route(hm(begin), hm(end), "Ann Carer"));
		// The first trip went 5 km out of the way, so 10 km of route are left at the start.
		FileOperations.saveInternal(app, "Late.gpx", "<gpx><metadata><time>0</time></metadata><extensions><times_used>1</times_used></extensions><trk>"
				+ "<trkpt lat=\"51.503396\" lon=\"-0.12764\"><time>0</time><extensions><distFromPrev>0.0</distFromPrev></extensions></trkpt>"
				+ "<trkpt lat=\"51.548396\" lon=\"-0.12764\"><time>3000000</time><extensions><distFromPrev>5000.0</distFromPrev></extensions></trkpt>"
				+ "<trkpt lat=\"51.508039\" lon=\"-0.128068\"><time>6000000</time><extensions><distFromPrev>5000.0</distFromPrev></extensions></trkpt></trk></gpx>");
		Use_map map = use("Late");
		fix(lat(0), lng(0));
		// The sleep between the last two positions lets time pass before the end is reached.
		fix(lat(0.9), lng(0.9));
		Thread.sleep(1000);
		fix(lat(1), lng(1));
		// Arriving after the end time opens Use_late rather than finishing.
		Intent late = shadowOf(map).getNextStartedActivity();
		assertEquals(Use_late.class.getName(), late.getComponent().getClassName());
		assertEquals(hm(end), late.getStringExtra("END"));
		assertEquals("Late", late.getStringExtra("FILENAME"));
		int start = minutes(late.getStringExtra("START"));
		// The lateness is the estimated arrival minus the end time, both in minutes of the day.
		int minsLate = minutes(late.getStringExtra("EST")) - minutes(late.getStringExtra("END"));
		assertTrue(minsLate > 0);

		Use_late useLate = Robolectric.buildActivity(Use_late.class, late).setup().get();
		assertEquals(String.format("You set off at %d:%02d. You will be %d minutes late.", start / 60, start % 60, minsLate),
				text(useLate, R.id.use_late_state));
		click(useLate, R.id.use_late_next);
		Use_late_time_enter enter = next(useLate, Use_late_time_enter.class);
		// Leaving minsLate minutes earlier, wrapped into one day. For example, start 10 (0:10)
		// with minsLate 25 gives (10 − 25 + 1440) % 1440 = 1425, which is 23:45.
		int earlier = (start - minsLate + 1440) % 1440;
		pick(enter, R.id.use_late_time, earlier);
		click(enter, R.id.use_late_time_next);
		result(useLate, enter);
		assertTrue(useLate.isFinishing());
		// An early-enough time is stored as the route's start time, with the minute zero-padded.
		assertTrue(FileOperations.readInternal(app, "Late.route").contains(
				"\n30002\nDowning Street\n" + SLAT + "\n" + SLNG + "\n" + String.format("%d:%02d", earlier / 60, earlier % 60) + "\n"));

		// Not early enough: the suggestion is taken through the alarm days and stored.
		useLate = Robolectric.buildActivity(Use_late.class, late).setup().get();
		click(useLate, R.id.use_late_next);
		enter = next(useLate, Use_late_time_enter.class);
		// Picking the original start time is not early enough, so a suggestion screen follows.
		pick(enter, R.id.use_late_time, start);
		click(enter, R.id.use_late_time_next);
		result(useLate, enter);
		Use_late_time_suggest suggest = next(useLate, Use_late_time_suggest.class);
		// The suggestion asks the user to leave exactly the lateness earlier.
		assertEquals(String.format("You are %d minutes late. Leave %d minutes earlier.", minsLate, minsLate), text(suggest, R.id.use_late_suggest_exp));
		String suggested = String.format("%d:%02d", earlier / 60, earlier % 60);
		assertTrue(text(suggest, R.id.use_late_suggest).contains(suggested));
		click(suggest, R.id.use_late_suggest_change);
		Plan_alarm_days days = next(suggest, Plan_alarm_days.class);
		click(days, R.id.plan_alarm_days_next);
		// The phone was turned meanwhile: the suggestion screen is made again.
		suggest = Robolectric.buildActivity(Use_late_time_suggest.class, suggest.getIntent()).setup(new android.os.Bundle()).get();
		// The days screen's result is handed over by hand, because the suggestion screen was
		// rebuilt from a saved state.
		suggest.onActivityResult(Global.ACT_PLAN_ALARM_DAYS, shadowOf(days).getResultCode(), null);
		result(useLate, suggest);
		assertTrue(useLate.isFinishing());
		// The suggested time replaces the start time right after the start's longitude.
		assertTrue(FileOperations.readInternal(app, "Late.route").contains("\n" + SLNG + "\n" + suggested + "\n"));
	}

	@Test
	public void challengeRouteShowsOnMainAndDrawsItsMarkers() throws Exception {
		Main main = Robolectric.setupActivity(Main.class);
		// With no challenge route saved, Main hides the challenge button.
		assertEquals(View.GONE, main.findViewById(R.id.main_challenge).getVisibility());
		FileOperations.saveInternal(app, "Pirates.route", route("8:5", "8:40", "Ann Carer"));
		FileOperations.saveInternal(app, "Pirates.json", "{\"name\":\"Pirates\",\"contact\":\"Ann Carer\",\"waypoints\":["
				+ "{\"type\":30002,\"title\":\"Start\",\"lat\":" + SLAT + ",\"lng\":" + SLNG + ",\"time\":\"8:5\",\"idx\":0,\"icon\":\"start\"},"
				+ "{\"type\":30001,\"title\":\"Ship\",\"lat\":" + lat(0.5) + ",\"lng\":" + lng(0.5) + ",\"idx\":1,\"icon\":\"marker_pirate_ship\"},"
				+ "{\"type\":30003,\"title\":\"End\",\"lat\":" + ELAT + ",\"lng\":" + ELNG + ",\"time\":\"8:40\",\"idx\":2,\"icon\":\"end\"}]}");
		// Main is built again so that it sees the JSON file.
		main = Robolectric.setupActivity(Main.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_challenge).getVisibility());
		click(main, R.id.main_challenge);
		Load load = next(main, Load.class);
		// Only the one challenge route is listed.
		assertEquals(1, load.getListAdapter().getCount());
		shadowOf(load.getListView()).performItemClick(0);
		Use_map map = next(load, Use_map.class);
		java.util.List<uk.org.jalnerex.android.routemate.MapLocations> points = map.getMapLocations();
		assertEquals("marker_pirate_ship", points.get(1).getIcon());
		// The marker name resolves to a drawable resource of the same name.
		int id = map.getResources().getIdentifier(points.get(1).getIcon(), "drawable", map.getPackageName());
		assertEquals(R.drawable.marker_pirate_ship, id);
		// Drawing must get through the custom marker without throwing.
		draw(map);
	}

	@Test
	public void settingsDistanceDecidesWhenAPointIsReached() throws Exception {
		FileOperations.saveInternal(app, "Walk.route", route("8:5", "8:40", "Ann Carer"));
		org.robolectric.android.controller.ActivityController<CustomSettings> settings = Robolectric.buildActivity(CustomSettings.class).setup();
		((android.widget.SeekBar) settings.get().findViewById(R.id.slider_seek_bar)).setProgress(8);
		// The settings screen is run through its closing lifecycle before the map opens.
		settings.pause().stop().destroy();
		Global.MAX_DISTANCE = 50; // the app starts again: Main reads the saved distance
		Use_map map = use("Walk");
		dismissDialogs();
		fix(SLAT + 135, SLNG); // 15 m from the start: beyond 10 m
		// Out of range: the start is still the next point.
		assertEquals("Downing Street", text(map, R.id.use_map_nextp_text));
		fix(SLAT + 72, SLNG); // 8 m
		// Within range, the start counts as reached and the first waypoint becomes next.
		assertEquals("Post box", text(map, R.id.use_map_nextp_text));
	}
}
