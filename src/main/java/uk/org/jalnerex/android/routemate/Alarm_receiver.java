package uk.org.jalnerex.android.routemate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.StringTokenizer;

import uk.org.jalnerex.android.routemate.screens.Alarm_alert;
import uk.org.jalnerex.android.routemate.screens.Main;

/**
 * Displays the route alarm.
 */
public class Alarm_receiver extends BroadcastReceiver {

	/**
	 * Reads the saved alarms, shows the alert when an alarm matches the current minute and today's
	 * weekday, then schedules this receiver again for the nearest upcoming alarm.
	 */
	@Override
	/**
	 * Display an alarm.
	 */
	public void onReceive(Context context, Intent intent) {
		/* Set the flag to show the alarm is not set */
		boolean show = false;
		// Stays null unless some alarm's time equals the current time; only then is the weekday
		// check run.
		String days = null;
		// -1 means no candidate has been chosen yet.
		long timeDif = -1;

		/* Initialise some calendars */
		Calendar cur_calendar = Calendar.getInstance();
		Calendar nxt_time_cal = Calendar.getInstance();
		Calendar nxt_alarm_cal = Calendar.getInstance();

		/* Get the current time */
		cur_calendar.setTimeInMillis(System.currentTimeMillis());
		// If no alarm is read, no next broadcast is set.
		nxt_alarm_cal.setTimeInMillis(System.currentTimeMillis());

		/* Get the current time */
		String time = cur_calendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ cur_calendar.get(Calendar.MINUTE);

		try {

			/* Open the file */
			FileInputStream fIn = context.openFileInput("alarms.dat");
			InputStreamReader isr = new InputStreamReader(fIn);
			// Sized in bytes, which can exceed the number of chars decoded; trim() below drops the
			// unused trailing NUL chars.
			char[] inputBuffer = new char[fIn.available()];

			/* Read the file */
			if (isr.read() > -1) {

				isr.read(inputBuffer);
				// Each alarm is three lines: a line that is skipped, an "H:M" time line and a line
				// holding "days: " followed by day names.
				StringTokenizer st = new StringTokenizer(new String(
						inputBuffer).trim(), "\n");
				isr.close();
				fIn.close();
				// Consumes one whole three-line record per pass; a partial record at the end
				// throws NoSuchElementException, which is not caught here.
				while (st.hasMoreTokens()) {

					// Reset to now for each record so one alarm's date roll-over does not carry
					// into the next.
					nxt_time_cal.setTimeInMillis(System.currentTimeMillis());

					/* Get the information for this alarm */
					st.nextToken();
					String tmp = st.nextToken();
					// Built before tmp is reused for the days line, so it still splits the time.
					StringTokenizer time_st = new StringTokenizer(tmp, ":");

					// The current time is built without zero padding, so a stored "7:5" matches
					// 07:05 and "07:05" never does.
					if (tmp.compareTo(time) == 0) {
						/* If this alarm is for the current time */
						tmp = st.nextToken();
						// 6 is the length of "days: ", so days holds only the day names.
						days = tmp.substring(tmp.indexOf("days: ") + 6);
					} else {
						/* If this alarm is for a different time, skip its days */
						st.nextToken();
					}

					int hour = Integer.parseInt(time_st.nextToken());
					int min = Integer.parseInt(time_st.nextToken());

					/* Set the time property of the alarm */
					nxt_time_cal.setLenient(true);

					// 14:30 now: an alarm at 14:45 stays today; one at 14:30 or 13:00 moves to
					// tomorrow, so the alarm that just fired is not picked again.
					if (hour > cur_calendar.get(Calendar.HOUR_OF_DAY)) {
						/* If the time is later today, then set the alarm time */
						nxt_time_cal.set(Calendar.HOUR_OF_DAY, hour);
						nxt_time_cal.set(Calendar.MINUTE, min);
					} else if (hour == cur_calendar.get(Calendar.HOUR_OF_DAY)) {
						/*
						 * If the hour is the same but the minute is later, then
						 * set the alarm time
						 */
						if (min > cur_calendar.get(Calendar.MINUTE)) {
							nxt_time_cal.set(Calendar.HOUR_OF_DAY, hour);
							nxt_time_cal.set(Calendar.MINUTE, min);
						} else {

							/* Else set the alarm for the next day */
							nxt_time_cal.add(Calendar.DAY_OF_MONTH, 1);
							nxt_time_cal.set(Calendar.HOUR_OF_DAY, hour);
							nxt_time_cal.set(Calendar.MINUTE, min);
						}
					} else {

						/*
						 * If the hour is earlier, then set the alarm for the
						 * next day
						 */
						nxt_time_cal.add(Calendar.DAY_OF_MONTH, 1);
						nxt_time_cal.set(Calendar.HOUR_OF_DAY, hour);
						nxt_time_cal.set(Calendar.MINUTE, min);
					}

					/*
					 * If the time is less than the last set alarm it should be
					 * set
					 */
					if (timeDif > nxt_time_cal.getTimeInMillis()
							- cur_calendar.getTimeInMillis() || timeDif == -1) {
						// Keeps the smallest gap: with alarms 10 and 90 minutes ahead, the 10
						// minute one is scheduled.
						timeDif = nxt_time_cal.getTimeInMillis()
								- cur_calendar.getTimeInMillis();
						nxt_alarm_cal
								.setTimeInMillis(nxt_time_cal.getTimeInMillis());
					}

				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Day names are matched as lowercase substrings; if several alarms share the time, the
		// last one's days decide.
		if (days != null) {
			/* Check if the alarm is for todays day of the week */

			if (cur_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
				if (days.contains("monday")) {
					show = true;
				}
			} else if (cur_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
				if (days.contains("tuesday")) {
					show = true;
				}
			} else if (cur_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
				if (days.contains("wednesday")) {
					show = true;
				}
			} else if (cur_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
				if (days.contains("thursday")) {
					show = true;
				}
			} else if (cur_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
				if (days.contains("friday")) {
					show = true;
				}
			} else if (cur_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				if (days.contains("saturday")) {
					show = true;
				}
			} else if (cur_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				if (days.contains("sunday")) {
					show = true;
				}
			} else {
				show = false;
			}
		}

		if (show) {

			/* Show the alarm notify in the notification bar */
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new Notification(R.drawable.icon,
					context.getResources().getString(R.string.alarm),
					System.currentTimeMillis());

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, Main.class), 0);

			notification.setLatestEventInfo(context, context.getResources()
					.getString(R.string.time_to_leave), "", contentIntent);

			// Sound repeats until the notification is dealt with; assigning replaces any other
			// flags.
			notification.flags = Notification.FLAG_INSISTENT;

			notification.defaults = Notification.DEFAULT_ALL;

			// A fixed id, so a later alarm replaces this notification instead of adding one.
			manager.notify(R.layout.cam, notification);

			/* start the alarm alert activity */

			context.startActivity(new Intent(context, Alarm_alert.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		}

		/* Set the seconds to zero and set the next alarm iteration */
		nxt_alarm_cal.set(Calendar.SECOND, 0);
		// Without zeroing, the next alarm would fire at the current second within its minute.
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, Alarm_receiver.class);
		// Same target and request code each time, so am.set replaces any earlier pending alarm
		// rather than adding another.
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, i,
				0);

		if (timeDif != -1)
			am.set(AlarmManager.RTC_WAKEUP, nxt_alarm_cal.getTimeInMillis(),
					mAlarmSender);
	}
}
