package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.sql.Time;
import java.util.Calendar;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

/**
 * Suggest a new leave time
 *
 */
public class Use_late_time_suggest extends Activity {

	private TextView explain;
	private TextView suggest;
	private Button change;

	private Bundle bundle;

	private String suggestTime;
	private String timeStored;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.use_late_time_suggest);

		// Get Intent
		bundle = this.getIntent().getExtras();

		explain = (TextView) findViewById(R.id.use_late_suggest_exp);
		suggest = (TextView) findViewById(R.id.use_late_suggest);
		// late and leave hold the same value, the minutes late: an ENDDIF of -900000 ms gives 15
		// for each.
		int late = Math.abs((int) ((bundle.getLong("ENDDIF") / 1000) / 60));
		int leave = Math.abs((int) ((bundle.getLong("ENDDIF") / 1000) / 60));
		// START comes as H:MM with padded minutes. :00 is added because Time.valueOf needs
		// seconds.
		Time time = Time.valueOf(bundle.getString("START") + ":00");

		// For example, START 8:30 and 15 minutes late give 8:15. A start of 0:10 gives 23:55 of
		// the day before, and only hour and minute are read.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, time.getHours());
		cal.set(Calendar.MINUTE, time.getMinutes());
		cal.set(Calendar.SECOND, 0);

		// Move the start time earlier by the minutes late
		cal.add(Calendar.MINUTE, -leave);

		change = (Button) findViewById(R.id.use_late_suggest_change);
		change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Use_late_time_suggest.this,
						Plan_alarm_days.class);
				// suggestTime is set at the end of onCreate, before any click can happen.
				// timeStored keeps the value that was sent, so the same value is returned.
				timeStored = suggestTime;
				i.putExtra("TIME", timeStored);
				i.putExtra("FILENAME", bundle.getString("FILENAME"));
				startActivityForResult(i, Global.ACT_PLAN_ALARM_DAYS);
			}
		});

		Button bttn_bsl = (Button) findViewById(R.id.bsl);
		if (Global.SETTING_DISPLAY_BSL) {
			bttn_bsl.setVisibility(View.VISIBLE);
			bttn_bsl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(Use_late_time_suggest.this,
							Video.class);
					i.putExtra("VIDEO", Video.VIDEO_LATE_SUGGEST);
					startActivity(i);
				}
			});
		} else {
			bttn_bsl.setVisibility(View.GONE);
		}
		// Replace text with late and leave times
		String explainStr = explain.getText().toString()
				.replaceFirst("#", "" + late);
		explainStr = explainStr.replaceFirst("#", "" + leave);
		explain.setText(explainStr);
		String suggestStr = suggest.getText().toString()
				.replaceFirst("#", bundle.getString("USR"));
		// Minutes are padded as in START, so 8:05 stays 8:05. This string is what goes back as TIME.
		suggestTime = new StringBuilder(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))).append(cal.get(Calendar.MINUTE) < 10 ? ":0" : ":").append(cal.get(Calendar.MINUTE)).toString();
		// The same value again after recreation, for a result that arrives then.
		timeStored = suggestTime;
		suggestStr = suggestStr.replaceFirst("#", suggestTime);
		suggest.setText(suggestStr);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// ACT_PLAN_ALARM_DAYS matches the request from the change button. TIME is passed back to Use_late,
			// which stores it under request ACT_USE_LATE_SUGGEST.
			case Global.ACT_PLAN_ALARM_DAYS:
				// Exit
				Intent i = new Intent();
				i.putExtra("TIME", timeStored);
				setResult(RESULT_OK, i);
				finish();
				break;
			}
		}

	}
}
