package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.sql.Time;
import java.util.Calendar;
import java.util.StringTokenizer;

import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

/**
 * Screen which tells the user how late they are
 * Gives them two options, either skip the setting or change the departure time
 * it gives all the necessary information
 *
 */
public class Use_late extends Activity {

	private Button btnNext;
	private Button btnBack;

	/**
	 * Milliseconds from the estimated arrival to the end time. It is negative when arrival is
	 * after the end, e.g. END 09:00 and EST 09:15 give -900000.
	 */
	private long endDif;
	private Time startTime;

	private TextView statement;

	private Calendar cal1 = Calendar.getInstance();
	private Calendar cal2 = Calendar.getInstance();

	private String file_name;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.use_late);
		statement = (TextView) findViewById(R.id.use_late_state);

		// Get intent
		Time endTime = Time.valueOf(getIntent().getExtras().getString("END")
				+ ":00");
		// The extras arrive as H:MM. Time.valueOf needs seconds as well and throws
		// IllegalArgumentException without them, so :00 is appended.
		startTime = Time
				.valueOf(getIntent().getExtras().getString("START") + ":00");
		Time arrivalTime = Time.valueOf(getIntent().getExtras()
				.getString("EST") + ":00");
		file_name = getIntent().getExtras().getString("FILENAME");
		// arrange
		cal1 = Calendar.getInstance();
		cal2 = Calendar.getInstance();
		cal1.set(Calendar.HOUR_OF_DAY, arrivalTime.getHours());
		cal1.set(Calendar.MINUTE, arrivalTime.getMinutes());
		cal1.set(Calendar.SECOND, 0);
		cal2.set(Calendar.HOUR_OF_DAY, endTime.getHours());
		cal2.set(Calendar.MINUTE, endTime.getMinutes());
		cal2.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);
		cal2.set(Calendar.MILLISECOND, 0);
		// Both calendars keep today's date, so only hour and minute affect the difference.
		endDif = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		// leads
		btnNext = (Button) findViewById(R.id.use_late_next);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(Use_late.this,
						Use_late_time_enter.class);
				// Minutes are not zero-padded here, so 8:05 is sent as 8:5.
				mIntent.putExtra("START", startTime.getHours() + ":"
						+ startTime.getMinutes());
				mIntent.putExtra("ENDDIF", endDif);
				mIntent.putExtra("FILENAME", file_name);
				// Request code ACT_USE_LATE_ENTER is matched in onActivityResult, where the entered time is
				// checked.
				startActivityForResult(mIntent, Global.ACT_USE_LATE_ENTER);
			}
		});

		btnBack = (Button) findViewById(R.id.use_late_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});

		Button bttn_bsl = (Button) findViewById(R.id.bsl);
		if (Global.SETTING_DISPLAY_BSL) {
			bttn_bsl.setVisibility(View.VISIBLE);
			bttn_bsl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(Use_late.this, Video.class);
					i.putExtra("VIDEO", Video.VIDEO_LATE);
					startActivity(i);
				}
			});
		} else {
			bttn_bsl.setVisibility(View.GONE);
		}

		// The first # in the layout text takes the start time with minutes padded to two digits,
		// e.g. 8:05. The second # takes the minutes late, so this order must stay.
		if (startTime.getMinutes() < 10) {
			statement.setText(statement.getText().toString().replaceFirst("#",
					startTime.getHours() + ":0" + startTime.getMinutes()));
		} else {
			statement.setText(statement.getText().toString().replaceFirst("#",
					startTime.getHours() + ":" + startTime.getMinutes()));
		}
		// Only the magnitude is shown: an endDif of -900000 ms gives 15.
		int minsLate = Math.abs((int) ((endDif / 1000) / 60));
		statement.setText(statement.getText().toString().replaceFirst("#",
				String.valueOf(minsLate)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled results, such as back on the time entry screen, leave this screen open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Result from Use_late_time_suggest, which returns the accepted suggestion as TIME.
			case Global.ACT_USE_LATE_SUGGEST:
				// Exit
				storeNewTime(intent.getExtras().getString("TIME"));
				finish();
				break;
			case Global.ACT_USE_LATE_ENTER:
				String usr;
				// Check if within constraint
				if (validAdjustment(intent.getExtras().getInt("HOUR"),
						intent.getExtras().getInt("MIN"))) {
					// Exact time nothing needs to be done
					storeNewTime(intent.getExtras().getString("TIME"));
					finish();
				} else {
					// The entered time is padded to H:MM for display on the suggestion screen.
					if (intent.getExtras().getInt("MIN") < 10) {
						usr = intent.getExtras().getInt("HOUR") + ":0"
								+ intent.getExtras().getInt("MIN");
					} else {
						usr = intent.getExtras().getInt("HOUR") + ":"
								+ intent.getExtras().getInt("MIN");
					}
					String start;
					if (startTime.getMinutes() < 10) {
						start = startTime.getHours() + ":0"
								+ startTime.getMinutes();
					} else {
						start = startTime.getHours() + ":"
								+ startTime.getMinutes();
					}
					// Suggest new time
					Intent mIntent = new Intent(this,
							Use_late_time_suggest.class);
					mIntent.putExtra("USR", usr);
					mIntent.putExtra("START", start);
					mIntent.putExtra("ENDDIF", endDif);
					mIntent.putExtra("FILENAME", file_name);
					startActivityForResult(mIntent, Global.ACT_USE_LATE_SUGGEST);
				}
				break;
			}
		}
	}

	/**
	 * Rewrites the route file. The first line is kept, then records of seven lines follow. In a
	 * record whose first line is LOC_TYPE_START, the fifth line is replaced by the time. Nothing is written
	 * when the file cannot be read. Blank lines are skipped by the tokenizer, and a record with
	 * fewer than seven lines throws NoSuchElementException.
	 */
	private void storeNewTime(String time) {
		// Get the whole file
		String existing_file_string = null; // the string of details stored in
											// the file from previous entries
		existing_file_string = FileOperations.readInternal(this, file_name
				+ ".route");// store existing details stored in file
		String new_file_string = "";
		if (existing_file_string != null) {
			StringTokenizer st = new StringTokenizer(existing_file_string.trim(),
					"\n"); // create stringTokanizer with delimited= "/n"
			// The saved text starts with an empty line, and trim() removes it on the next read.
			new_file_string += "\n";
			new_file_string += st.nextToken() + "\n";
			while (st.hasMoreTokens()) {
				existing_file_string = st.nextToken();
				if (existing_file_string.compareTo(String.valueOf(Global.LOC_TYPE_START)) == 0) {
					new_file_string += existing_file_string + "\n";
					new_file_string += st.nextToken() + "\n";
					new_file_string += st.nextToken() + "\n";
					new_file_string += st.nextToken() + "\n";
					st.nextToken();
					new_file_string += time + "\n";
					new_file_string += st.nextToken() + "\n";
					new_file_string += st.nextToken() + "\n";
				} else {
					new_file_string += existing_file_string + "\n";
					new_file_string += st.nextToken() + "\n";
					new_file_string += st.nextToken() + "\n";
					new_file_string += st.nextToken() + "\n";
					new_file_string += st.nextToken() + "\n";
					new_file_string += st.nextToken() + "\n";
					new_file_string += st.nextToken() + "\n";
				}
			}
			FileOperations.saveInternal(this, file_name + ".route",
					new_file_string);
		}
	}

	/**
	 * Check if the change can be used
	 * 
	 * @param mHour hour entered by the user
	 * @param mMinute minute entered by the user
	 * @return true if the change covers the lateness
	 */
	private boolean validAdjustment(int mHour, int mMinute) {
		// Recalibrate
		cal1 = Calendar.getInstance();
		cal2 = Calendar.getInstance();
		// Time entered
		cal1.set(Calendar.HOUR_OF_DAY, mHour);
		cal1.set(Calendar.MINUTE, mMinute);
		cal1.set(Calendar.SECOND, 0);
		// Time originally entered
		cal2.set(Calendar.HOUR_OF_DAY, startTime.getHours());
		cal2.set(Calendar.MINUTE, startTime.getMinutes());
		cal2.set(Calendar.SECOND, 0);
		// Convert to ms
		long tempStartDiff = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		// tempStartDiff is how much earlier the new start is. With 15 minutes late (900000 ms) the
		// test is 840000 < diff < 1200000, so moving 15 to 19 whole minutes earlier passes. A
		// later start gives a negative diff and fails.
		long tempEndDifference = Math.abs(endDif);
		// Check between one minute under and five minutes over
		if ((tempStartDiff > (tempEndDifference - (1000 * 60)))
				&& (tempStartDiff < (tempEndDifference + (1000 * 60 * 5)))) {
			return true;
		} else {
			return false;
		}
	}
}
