/*
 * Lets the user pick a new leave time and hands it back to the screen that started this one. Next
 * returns RESULT_OK with the hour and minute as integers plus the same time as text. Use_late
 * checks the integers against the lateness and stores the text. Back returns RESULT_CANCELED
 * instead. A video help button shows only when Global.SETTING_DISPLAY_BSL is set.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

/**
 * Screen that get the new leave time from the user
 *
 */
public class Use_late_time_enter extends Activity {

	private TimePicker time;
	private Button back;
	private Button next;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.use_late_time_enter);

		time = (TimePicker) findViewById(R.id.use_late_time);
		time.setIs24HourView(true);

		next = (Button) findViewById(R.id.use_late_time_next);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				// HOUR and MIN are returned with RESULT_OK, and TIME as H:MM.
				mIntent.putExtra("HOUR", time.getCurrentHour());
				mIntent.putExtra("MIN", time.getCurrentMinute());
				// %02d pads the minute to two digits, so hour 8 and minute 5 give 8:05, which is
				// the text written into the route file.
				mIntent.putExtra("TIME", String.format("%d:%02d", time.getCurrentHour(), time.getCurrentMinute()));
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});

		back = (Button) findViewById(R.id.use_late_time_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				// Use_late acts only on RESULT_OK, so cancelling stores nothing and leaves the
				// lateness screen open.
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		});

		Button bttn_bsl = (Button) findViewById(R.id.bsl);
		if (Global.SETTING_DISPLAY_BSL) {
			bttn_bsl.setVisibility(View.VISIBLE);
			bttn_bsl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(Use_late_time_enter.this, Video.class);
					i.putExtra("VIDEO", Video.VIDEO_LATE_ENTER);
					startActivity(i);
				}
			});
		} else {
			bttn_bsl.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			}
		}
	}
}
