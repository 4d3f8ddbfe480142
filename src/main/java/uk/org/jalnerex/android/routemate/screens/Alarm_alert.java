package uk.org.jalnerex.android.routemate.screens;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import uk.org.jalnerex.android.routemate.R;

/**
 * Tells the user that it is time to leave; its button silences the alarm's notification.
 */
public class Alarm_alert extends HelpScreen {
	public Alarm_alert() {
		super(R.layout.alarm_alert, R.id.alarm_alert_btn);
	}

	@Override
	public void onClick(View v) {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.layout.cam);
		finish();
	}
}
