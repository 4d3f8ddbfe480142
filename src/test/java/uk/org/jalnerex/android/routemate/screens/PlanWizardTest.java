/*
 * Drives the route-planning screens under Robolectric, passing each screen's started intent on to
 * the next and checking what each step stores, shows and refuses. The first test walks from Main
 * through the route name, start address and time, alarm days, end address and time, and contact,
 * up to the map intent. It then sends ACT_FINISH back down the chain so the screens close. The
 * other tests cover which alarm is set when two routes compete, the messages shown for rejected
 * input, and reopening stored .route files, where each step takes seven lines: type, address, two
 * coordinates, time, a null field and an index.
 */
package uk.org.jalnerex.android.routemate.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.jalnerex.android.routemate.Phone.click;
import static uk.org.jalnerex.android.routemate.Phone.next;
import static uk.org.jalnerex.android.routemate.Phone.result;
import static uk.org.jalnerex.android.routemate.Phone.toast;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.Phone;
import uk.org.jalnerex.android.routemate.R;

@RunWith(RobolectricTestRunner.class)
public class PlanWizardTest {

	/**
	 * Sets the field text directly, so key handling that filters typed characters is bypassed; the
	 * refusal test dispatches a real key event when it needs that filter.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Sets the hour and minute separately through the older TimePicker setters; assertTime reads
	 * them back the same way.
	 */
	private static void time(android.app.Activity a, int id, int h, int m) {
		TimePicker p = (TimePicker) a.findViewById(id);
		p.setCurrentHour(h);
		p.setCurrentMinute(m);
	}

	@Test
	public void wizardFromMainEndsOnTheMapWithPointsAndContact() throws Exception {
		Phone.contacts("Ann Carer", "07700900123");
		Main main = Robolectric.setupActivity(Main.class);
		click(main, R.id.main_plan);
		Plan plan = next(main, Plan.class);
		click(plan, R.id.plan_new);
		Plan_route_name name = next(plan, Plan_route_name.class);
		type(name, R.id.plan_route_name, "Walk");
		click(name, R.id.plan_route_name_next);

		Plan_start_add start = next(name, Plan_start_add.class);
		// Next stays hidden until a search has settled on a single address.
		assertEquals(View.INVISIBLE, start.findViewById(R.id.plan_start_next).getVisibility());
		// Labels are dark on the cream background.
		assertEquals(Color.BLACK, ((TextView) start.findViewById(R.id.plan_start_add_or)).getCurrentTextColor());
		type(start, R.id.plan_start_ad, "Downing Street");
		click(start, R.id.plan_start_add_search);
		// The short text typed must resolve to exactly one full address in the toast before Next
		// is shown.
		assertTrue(toast().contains("10 Downing Street, London SW1A 2AA, United Kingdom"));
		assertEquals(View.VISIBLE, start.findViewById(R.id.plan_start_next).getVisibility());
		click(start, R.id.plan_start_next);

		Plan_start_time startTime = next(start, Plan_start_time.class);
		// Back, then Next again: the route still holds one start step (and one end step below).
		click(startTime, R.id.plan_start_back);
		result(start, startTime);
		click(start, R.id.plan_start_next);
		startTime = next(start, Plan_start_time.class);
		// Seven entries make exactly one start step, so going back and then forward did not append
		// a second copy; once the end step is added the list holds 14.
		assertEquals(7, startTime.getIntent().getStringArrayListExtra("POINTS").size());
		time(startTime, R.id.plan_start_time_pick, 8, 5);
		click(startTime, R.id.plan_start_next);
		Plan_alarm_days days = next(startTime, Plan_alarm_days.class);
		((CheckBox) days.findViewById(R.id.plan_alarm_days_mon)).setChecked(true);
		((CheckBox) days.findViewById(R.id.plan_alarm_days_fri)).setChecked(true);
		click(days, R.id.plan_alarm_days_next);
		// The alarm file keeps the picker time without zero padding (8:5), while the route points
		// below store 8:05; it also lists the two checked days.
		assertEquals("\nWalk\n8:5\ndays: monday friday \n", FileOperations.readInternal(days, "alarms.dat"));
		// The phone is turned meanwhile: the time screen is made again with its state.
		Bundle state = new Bundle();
		// The saved bundle is fed to a new time screen built from the same intent, as a rotation
		// would rebuild it; the rest of the flow continues from this new instance.
		startTime.onSaveInstanceState(state);
		startTime = Robolectric.buildActivity(Plan_start_time.class, startTime.getIntent()).setup(state).get();
		time(startTime, R.id.plan_start_time_pick, 8, 5); // the picker shows its time again, as on a phone
		AlarmManager am = (AlarmManager) days.getSystemService(Context.ALARM_SERVICE);
		// Exactly one alarm is scheduled after the days screen, and its pending intent targets
		// Alarm_receiver.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		assertEquals("uk.org.jalnerex.android.routemate.Alarm_receiver", shadowOf(shadowOf(am).getScheduledAlarms().get(0).operation)
				.getSavedIntent().getComponent().getClassName());
		// The days screen's result code is handed to the rebuilt time screen by hand, which must
		// then move on to the end address screen.
		startTime.onActivityResult(Global.ACT_PLAN_ALARM_DAYS, shadowOf(days).getResultCode(), null);

		Plan_end_add end = next(startTime, Plan_end_add.class);
		type(end, R.id.plan_end_ad, "Trafalgar Square");
		click(end, R.id.plan_end_add_search);
		click(end, R.id.plan_end_next);
		Plan_end_time endTime = next(end, Plan_end_time.class);
		click(endTime, R.id.plan_end_back);
		result(end, endTime);
		click(end, R.id.plan_end_next);
		endTime = next(end, Plan_end_time.class);
		time(endTime, R.id.plan_end_time_pick, 8, 40);
		// The options menu offers Help, and choosing it opens Plan_endad_help rather than
		// advancing the wizard.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(endTime);
		endTime.onCreateOptionsMenu(menu);
		assertEquals("Help", menu.findItem(Global.MENU_ITEM_HELP).getTitle().toString());
		endTime.onOptionsItemSelected(menu.findItem(Global.MENU_ITEM_HELP));
		assertEquals(Plan_endad_help.class.getName(), shadowOf(endTime).getNextStartedActivity().getComponent().getClassName());
		click(endTime, R.id.plan_end_next);

		Plan_contact contact = next(endTime, Plan_contact.class);
		((EditText) contact.findViewById(R.id.plan_contact_text)).setText("Ann Carer");
		click(contact, R.id.plan_contact_next);
		// Next on the contact screen starts Plan_map with the route name and contact, LOAD false
		// and STARTEND true.
		Intent map = shadowOf(contact).getNextStartedActivity();
		assertEquals(Plan_map.class.getName(), map.getComponent().getClassName());
		assertEquals("Walk", map.getStringExtra("FILENAME"));
		assertEquals("Ann Carer", map.getStringExtra("CONTACT_NAME"));
		assertEquals(false, map.getBooleanExtra("LOAD", true));
		assertEquals(true, map.getBooleanExtra("STARTEND", false));
		// Fourteen strings, two steps of seven, start then end: each holds the typed text as its
		// address, the picker time with two minute digits, and a null sixth field.
		assertEquals(Arrays.asList("30002", "Downing Street", "51503396", "-127640", "8:05", null, "0",
				"30003", "Trafalgar Square", "51508039", "-128068", "8:40", null, "0"),
				map.getStringArrayListExtra("POINTS"));

		// Result ACT_FINISH from the map closes the whole chain back to Main.
		shadowOf(contact).receiveResult(map, Global.ACT_FINISH, null);
		// Passing the result back one screen at a time, from contact to Plan, must leave every
		// screen in the chain finishing.
		result(endTime, contact);
		result(end, endTime);
		result(startTime, end);
		result(start, startTime);
		result(name, start);
		result(plan, name);
		assertTrue(contact.isFinishing() && end.isFinishing() && name.isFinishing() && plan.isFinishing());
	}

	/** Sets the alarm days for a route starting {@code minutes} from now; returns the alarm set. */
	private static long alarmFor(String route, int minutes) {
		// The route time is a given number of minutes from now, sent as H:M without zero padding,
		// the same form the days screen writes to alarms.dat.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		Intent in = new Intent().putExtra("FILENAME", route)
				.putExtra("TIME", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
		Plan_alarm_days days = Robolectric.buildActivity(Plan_alarm_days.class, in).setup().get();
		// Next is clicked with no day checked, so the alarm comes from the time alone.
		click(days, R.id.plan_alarm_days_next);
		AlarmManager am = (AlarmManager) days.getSystemService(Context.ALARM_SERVICE);
		// Both times are cut to whole minutes by integer division, so seconds do not count. A
		// result of 0 means this route's alarm is the next one; for example, if Shop's alarm at
		// +10 stays next when Walk is set for +30, the result is 10 - 30 = -20.
		return shadowOf(am).getNextScheduledAlarm().getTriggerAtMs() / 60000 - at.getTimeInMillis() / 60000;
	}

	@Test
	public void alarmIsSetForTheNearestRoute() {
		// Walk at +20 is the only alarm, so it is next; Shop at +10 is earlier and takes over.
		assertEquals(0, alarmFor("Walk", 20));
		assertEquals(0, alarmFor("Shop", 10));
		assertEquals(-20, alarmFor("Walk", 30)); // Shop, 10 minutes from now, stays the nearer
	}

	@Test
	public void eachStepRefusesWhatItCannotTake() throws Exception {
		Phone.contacts("Ann Carer", "07700900123");
		// Saving Taken.route first makes Taken an existing name, which the name screen must
		// reject.
		FileOperations.saveInternal(Robolectric.setupActivity(Main.class), "Taken.route", "\nAnn Carer\n");
		Intent in = new Intent().putExtra("LOAD", false);
		Plan_route_name name = Robolectric.buildActivity(Plan_route_name.class,
				in.setClassName("uk.org.jalnerex.android.routemate", Plan_route_name.class.getName())).setup().get();
		EditText field = (EditText) name.findViewById(R.id.plan_route_name);
		// The field consumes a period key (dispatch returns true) and shows the
		// character_not_allowed toast instead of taking the character.
		assertTrue(field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD)));
		assertEquals(name.getString(R.string.character_not_allowed), toast());
		// Next with an empty name asks for one.
		click(name, R.id.plan_route_name_next);
		assertEquals(name.getString(R.string.route_name_prompt), toast());
		type(name, R.id.plan_route_name, "Taken");
		click(name, R.id.plan_route_name_next);
		assertEquals(name.getString(R.string.name_exists), toast());
		// None of the rejected attempts started the next screen.
		assertNull(shadowOf(name).getNextStartedActivity());

		Intent c = new Intent().putExtra("LOAD", false).putExtra("FILENAME", "Walk")
				.setClassName("uk.org.jalnerex.android.routemate", Plan_contact.class.getName());
		Plan_contact contact = Robolectric.buildActivity(Plan_contact.class, c).setup().get();
		// Next with no contact text asks for a contact; a name not among the phone contacts set
		// above is reported as not found.
		click(contact, R.id.plan_contact_next);
		assertEquals(contact.getString(R.string.contact_toast), toast());
		((EditText) contact.findViewById(R.id.plan_contact_text)).setText("Nobody");
		click(contact, R.id.plan_contact_next);
		assertEquals(contact.getString(R.string.contact_not_found), toast());
		assertNull(shadowOf(contact).getNextStartedActivity());

		Plan_start_add start = Robolectric.buildActivity(Plan_start_add.class, new Intent().putExtra("LOAD", false)
				.putExtra("FILENAME", "Walk")).setup().get();
		type(start, R.id.plan_start_ad, "London");
		click(start, R.id.plan_start_add_search);
		// A place with several matches lists them after the search_found_multiple text and keeps
		// Next hidden.
		assertTrue(toast().startsWith(start.getString(R.string.search_found_multiple)));
		assertEquals(View.INVISIBLE, start.findViewById(R.id.plan_start_next).getVisibility());
		type(start, R.id.plan_start_ad, "Atlantis");
		click(start, R.id.plan_start_add_search);
		assertEquals(start.getString(R.string.search_not_found), toast());
	}

	@Test
	public void openedRouteKeepsItsStoredStepsAndTimes() throws Exception {
		Main main = Robolectric.setupActivity(Main.class);
		// Walk has a start with an address and an end stored with a null address; Other has only a
		// start, also with a null address.
		FileOperations.saveInternal(main, "Walk.route", "\nAnn Carer\n30002\nDowning Street\n51503396\n-127640\n8:05\nnull\n0\n"
				+ "30003\nnull\n51508039\n-128069\n8:40\nnull\n0\n");
		FileOperations.saveInternal(main, "Other.route", "\nAnn Carer\n30002\nnull\n51508039\n-128069\n8:05\nnull\n0\n");
		FileOperations.saveInternal(main, "Other.gpx", "<gpx/>");
		FileOperations.saveInternal(main, "Ch.json", "{}");
		click(main, R.id.main_plan);
		Plan plan = next(main, Plan.class);
		click(plan, R.id.plan_load);
		Load load = next(plan, Load.class);
		// Only the two .route files are listed; the .gpx and .json files are left out, so neither
		// Other nor Ch appears twice.
		assertEquals(2, load.getListAdapter().getCount());
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < 2; i++)
			names.add((String) load.getListAdapter().getItem(i));
		assertTrue(names.contains("Walk") && names.contains("Other"));
		// The row view built by the adapter for Other shows the R.drawable.from icon.
		View row = load.getListAdapter().getView(names.indexOf("Other"), null, load.getListView());
		assertEquals(R.drawable.from, shadowOf(((android.widget.ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		shadowOf(load.getListView()).performItemClick(names.indexOf("Walk"));
		Plan_start_add start = next(load, Plan_start_add.class);
		assertEquals("Downing Street", ((EditText) start.findViewById(R.id.plan_start_ad)).getText().toString());
		// A failed search keeps the stored start: given its address back, its time shows.
		type(start, R.id.plan_start_ad, "Atlantis");
		// Next runs the search itself; when it finds nothing, the screen stays put and keeps the
		// stored start.
		click(start, R.id.plan_start_next);
		assertEquals(start.getString(R.string.search_not_found), toast());
		type(start, R.id.plan_start_ad, "Downing Street");
		click(start, R.id.plan_start_next);
		Plan_start_time startTime = next(start, Plan_start_time.class);
		// The stored 8:05 comes back in the picker.
		assertTime(startTime, R.id.plan_start_time_pick, 8, 5);
		// The end is stored with no address: the address looked up stands for it.
		click(startTime, R.id.plan_start_next);
		Plan_alarm_days days = next(startTime, Plan_alarm_days.class);
		click(days, R.id.plan_alarm_days_next);
		// The days screen's result is passed back so the time screen moves on to the end address.
		result(startTime, days);
		Plan_end_add end = next(startTime, Plan_end_add.class);
		type(end, R.id.plan_end_ad, "Atlantis");
		click(end, R.id.plan_end_next);
		// Typing the full address found for the stored end coordinates makes the search succeed,
		// and the stored 8:40 shows.
		type(end, R.id.plan_end_ad, "Trafalgar Square, London WC2N 5DN, United Kingdom");
		click(end, R.id.plan_end_next);
		assertTime(next(end, Plan_end_time.class), R.id.plan_end_time_pick, 8, 40);

		shadowOf(load.getListView()).performItemClick(names.indexOf("Other"));
		start = next(load, Plan_start_add.class);
		// Other's start has a null address, so the field is filled with the address looked up for
		// its stored coordinates.
		assertEquals("Trafalgar Square, London WC2N 5DN, United Kingdom",
				((EditText) start.findViewById(R.id.plan_start_ad)).getText().toString());
		click(start, R.id.plan_start_next);
		assertTime(next(start, Plan_start_time.class), R.id.plan_start_time_pick, 8, 5);
	}

	private static void assertTime(android.app.Activity a, int id, int h, int m) {
		TimePicker p = (TimePicker) a.findViewById(id);
		// Compares total minutes so one assertion checks the hour and the minute together; 8:05
		// gives 485.
		assertEquals(h * 60 + m, p.getCurrentHour() * 60 + p.getCurrentMinute());
	}
}
