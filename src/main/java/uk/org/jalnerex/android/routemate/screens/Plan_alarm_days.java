package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Time;
import java.util.Calendar;
import java.util.StringTokenizer;

import uk.org.jalnerex.android.routemate.Alarm_receiver;
import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

/********************************************************************************************************************
 * 												Selection of days for the alarm reminder for route planning is done here.
 * 												A file is written to listing enabled alarms. The current smallest period
 * 												from now to an alarm is determined and an alarm is set.
 * 
 ********************************************************************************************************************/
public class Plan_alarm_days extends Activity {
	private PendingIntent mAlarmSender;
	private Bundle extras;
	private Calendar calendar;
	private Time time;
	private String filename;
	private Button btnNext;
	private Button goToBack;
	/** Check boxes to select each day */
	private CheckBox mon;
	private CheckBox tue;
	private CheckBox wed;
	private CheckBox thu;
	private CheckBox fri;
	private CheckBox sat;
	private CheckBox sun;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.plan_alarm_days);
		mon = (CheckBox) findViewById(R.id.plan_alarm_days_mon);
		tue = (CheckBox) findViewById(R.id.plan_alarm_days_tue);
		wed = (CheckBox) findViewById(R.id.plan_alarm_days_wed);
		thu = (CheckBox) findViewById(R.id.plan_alarm_days_thu);
		fri = (CheckBox) findViewById(R.id.plan_alarm_days_fri);
		sat = (CheckBox) findViewById(R.id.plan_alarm_days_sat);
		sun = (CheckBox) findViewById(R.id.plan_alarm_days_sun);

		
		//if the activity has been destroyed then we need to restore the state of the selected checkboxes
		if (savedInstanceState != null) {
			extras = savedInstanceState.getBundle("SAVED");
			mon.setChecked(extras.getBoolean("MON"));
			tue.setChecked(extras.getBoolean("TUE"));
			wed.setChecked(extras.getBoolean("WED"));
			thu.setChecked(extras.getBoolean("THU"));
			fri.setChecked(extras.getBoolean("FRI"));
			sat.setChecked(extras.getBoolean("SAT"));
			sun.setChecked(extras.getBoolean("SUN"));
		} else {
			extras = getIntent().getExtras();
		}

		// TIME arrives as hours and minutes only, so seconds are appended to fit the "hh:mm:ss"
		// form java.sql.Time.valueOf needs, e.g. "07:30" becomes "07:30:00"; any other form throws
		// IllegalArgumentException.
		time = java.sql.Time.valueOf(extras.getString("TIME")+":00");
		filename = extras.getString("FILENAME");
		// This is the "now" every alarm is measured against, taken when the screen is created
		// rather than when Next is pressed.
		calendar = Calendar.getInstance();
		
		/** Button to select the days and enable the alarm*/
		btnNext = (Button) findViewById(R.id.plan_alarm_days_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				boolean fileNotFound = false;
				// -1 marks that no alarm has been compared yet, so the first one read is always
				// taken.
				long timeDif = -1;
				OutputStreamWriter osw = null;

				Calendar nxtTimeCal = Calendar.getInstance();
				Calendar nextAlarm = Calendar.getInstance();
				nextAlarm.setTimeInMillis(System.currentTimeMillis());
				nxtTimeCal.setLenient(true);

				/** FileInputStream to read the file remembering which routes were set with alarms
				 * If the file is not found we will need to create one for the first time        */
				// A missing or empty file is started with its newline, so that the route being
				// planned is compared in the loop below in every case.
				if (getFileStreamPath("alarms.dat").length() == 0)
					FileOperations.saveInternal(getApplicationContext(), "alarms.dat", "\n");
				try {
					FileInputStream fIn = openFileInput("alarms.dat");
					InputStreamReader isr = new InputStreamReader(fIn);
					char[] inputBuffer = new char[fIn.available()];
					// Every write of alarms.dat starts with a newline, so this read only consumes
					// that leading newline.
					if (isr.read() > -1) {
						
						/** Read the information from the file and parse out the times in order to determine 
						 * the smallest period between now and an alarm */
						isr.read(inputBuffer);
						// The route being planned comes last, so its time is always compared; its
						// time and days tokens are only skipped.
						StringTokenizer st = new StringTokenizer(new String(inputBuffer).trim() + "\n" + filename + "\n-\n-", "\n");
						isr.close();
						fIn.close();

						/** Write the new information out to the file */
						FileOutputStream fOut = openFileOutput("alarms.dat", MODE_PRIVATE);
						osw = new OutputStreamWriter(fOut);
						osw.write("\n");

						String tmp;
						boolean tokMore;
						int hours;
						int mins;
						/** Go through each saved alarm */
						do {
							nxtTimeCal.setTimeInMillis(System.currentTimeMillis());
							tmp = st.nextToken();
							
							/** Is this token for the alarm currently being set
							 * yes = store the time from this screen
							 * no  = store the time from the file */
							if (tmp.compareTo(filename) != 0) {
								osw.write(tmp+"\n");
								tmp = st.nextToken();
								StringTokenizer timeSt = new StringTokenizer(tmp,":");
								hours = Integer.parseInt(timeSt.nextToken());
								mins = Integer.parseInt(timeSt.nextToken());
								osw.write(tmp+"\n");
								tmp = st.nextToken();
								osw.write(tmp+"\n");
							} else {
								st.nextToken();
								st.nextToken();
								hours = time.getHours();
								mins = time.getMinutes();
							}

							/** Work out if the alarm time is after now then the time will set
							 * otherwise add a day to the alarm time and set that and then use
							 * this to work out the smallest difference between an alarm and now.       */
							if (hours > calendar.get(Calendar.HOUR_OF_DAY)) {
								nxtTimeCal.set(Calendar.HOUR_OF_DAY, hours);
								nxtTimeCal.set(Calendar.MINUTE, mins);
							} else if (hours == calendar.get(Calendar.HOUR_OF_DAY)) {
								if (mins > calendar.get(Calendar.MINUTE)) {
									nxtTimeCal.set(Calendar.HOUR_OF_DAY, hours);
									nxtTimeCal.set(Calendar.MINUTE, mins);
								} else {
									// An alarm in the current minute counts as passed, so 14:20 at
									// 14:20 goes to tomorrow.
									nxtTimeCal.add(Calendar.DAY_OF_MONTH, 1);
									nxtTimeCal.set(Calendar.HOUR_OF_DAY, hours);
									nxtTimeCal.set(Calendar.MINUTE, mins);
								}
							} else {
								nxtTimeCal.add(Calendar.DAY_OF_MONTH, 1);
								nxtTimeCal.set(Calendar.HOUR_OF_DAY, hours);
								nxtTimeCal.set(Calendar.MINUTE, mins);
							}

							/** If this set time is closest to now then remember this*/
							if ((timeDif > (nxtTimeCal.getTimeInMillis() - calendar.getTimeInMillis())) || timeDif == -1) {
								timeDif = nxtTimeCal.getTimeInMillis() - calendar.getTimeInMillis();
								nextAlarm.setTimeInMillis(nxtTimeCal.getTimeInMillis());
							}

							tokMore = st.hasMoreTokens();
						} while (tokMore);
					} else {
						fileNotFound = true;
					}
				} catch (FileNotFoundException e) {
					fileNotFound = true;
				} catch (IOException e) {
					e.printStackTrace();
					fileNotFound = true;
				}

				/** If the file was not found we need to create it for the first time                         */
				if (fileNotFound) {
					try {
						FileOutputStream fOut = openFileOutput("alarms.dat", MODE_PRIVATE);
						osw = new OutputStreamWriter(fOut);
						osw.write("\n");

					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (osw!= null) {
					try {

						/** Store the information for the route being used */
						osw.write(filename+"\n");
						// Hours and minutes are written without padding, e.g. 7:05 is stored as
						// "7:5", which the parse above reads back as 7 and 5.
						osw.write(time.getHours()+":"+time.getMinutes()+"\n");
						// The days line is copied back unread; the next alarm above is chosen by
						// time of day only.
						osw.write("days: ");
						if (mon.isChecked()) {
							osw.write("monday ");
						}
						if (tue.isChecked()) {
							osw.write("tuesday ");
						}
						if (wed.isChecked()) {
							osw.write("wednesday ");
						}
						if (thu.isChecked()) {
							osw.write("thursday ");
						}
						if (fri.isChecked()) {
							osw.write("friday ");
						}
						if (sat.isChecked()) {
							osw.write("saturday ");
						}
						if (sun.isChecked()) {
							osw.write("sunday ");
						}
						osw.write("\n");
						osw.flush();
						osw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				/** Sets the time the next alarm will go off and then this is set to the alarm system  */
				nextAlarm.set(Calendar.SECOND, 0);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				Intent i = new Intent(Plan_alarm_days.this, Alarm_receiver.class);           
				// The same request code and intent give the same PendingIntent each time, so the
				// set below replaces any earlier pending alarm and only one is ever scheduled.
				mAlarmSender = PendingIntent.getBroadcast(Plan_alarm_days.this,0, i, 0);
				am.set(AlarmManager.RTC_WAKEUP, nextAlarm.getTimeInMillis(),mAlarmSender);

				Intent mIntent = new Intent();
				setResult(RESULT_OK,mIntent);
				finish();
			}
		});

		goToBack = (Button) findViewById(R.id.plan_alarm_days_back);
		goToBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		Button bttn_bsl = (Button) findViewById(R.id.bsl);
		if (Global.SETTING_DISPLAY_BSL) {
			bttn_bsl.setVisibility(View.VISIBLE);
			bttn_bsl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent videoIntent = new Intent(Plan_alarm_days.this, Video.class);
					videoIntent.putExtra("VIDEO", Video.VIDEO_BSL_DAYS);
					startActivity(videoIntent);
				}
			});
		} else {
			bttn_bsl.setVisibility(View.GONE);
		}
	}


	/********************************************************************************************************************
	 * Action to perform if the activity is to be killed
	 ********************************************************************************************************************/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// tmp is the extras bundle itself, so the saved state also carries TIME and FILENAME,
		// which onCreate reads back from "SAVED".
		Bundle tmp = extras;
		tmp.putBoolean("MON", mon.isChecked());
		tmp.putBoolean("TUE", tue.isChecked());
		tmp.putBoolean("WED", wed.isChecked());
		tmp.putBoolean("THU", thu.isChecked());
		tmp.putBoolean("FRI", fri.isChecked());
		tmp.putBoolean("SAT", sat.isChecked());
		tmp.putBoolean("SUN", sun.isChecked());

		outState.putBundle("SAVED", tmp);
	}
}
