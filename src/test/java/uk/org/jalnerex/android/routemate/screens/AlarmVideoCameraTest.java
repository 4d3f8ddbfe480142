/*
 * Robolectric tests for the alarm receiver, the alert screen, the bsl video screen and the in-app
 * camera. Alarms are driven by writing alarms.dat and calling Alarm_receiver.onReceive directly;
 * the shadow AlarmManager and NotificationManager are then inspected. No real surface exists, so
 * the video and camera tests fire surface callbacks by hand. They then check the media player's
 * state and the media-store row the camera writes.
 */
package uk.org.jalnerex.android.routemate.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.jalnerex.android.routemate.Phone.click;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import uk.org.jalnerex.android.routemate.Alarm_receiver;
import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.Phone;
import uk.org.jalnerex.android.routemate.R;

@RunWith(RobolectricTestRunner.class)
public class AlarmVideoCameraTest {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar counts Sunday as 1.
	 */
	private static final String[] DAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };

	/** Fires the alarm for a route set for now on the given weekday, as AlarmManager would. */
	private static Application fire(int weekdayOffset) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Calendar now = Calendar.getInstance();
		// The offset wraps past Saturday through mod 7. For example, on a Saturday (7) with offset
		// 1, (7 - 1 + 1) % 7 = 0 gives "sunday".
		String day = DAYS[(now.get(Calendar.DAY_OF_WEEK) - 1 + weekdayOffset) % 7];
		// Writes a single alarm: a blank line, the route name, the current hour:minute with no
		// zero padding, and a "days:" line naming one weekday.
		FileOperations.saveInternal(app, "alarms.dat", "\nWalk\n" + now.get(Calendar.HOUR_OF_DAY) + ":"
				+ now.get(Calendar.MINUTE) + "\ndays: " + day + " \n");
		new Alarm_receiver().onReceive(app, new Intent(app, Alarm_receiver.class));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Each firing schedules exactly one next alarm, strictly later than now, whether or not
		// today matched.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		assertTrue(shadowOf(am).getScheduledAlarms().get(0).getTriggerAtMs() > now.getTimeInMillis());
		return app;
	}

	@Test
	public void alarmOnTodaysWeekdayNotifiesAndOpensTheAlert() throws Exception {
		Application app = fire(0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the id R.layout.cam, the same id Alarm_alert cancels.
		assertNotNull(shadowOf(nm).getNotification(R.layout.cam));
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(Alarm_alert.class.getName(), alert.getComponent().getClassName());
		Alarm_alert screen = Robolectric.buildActivity(Alarm_alert.class, alert).setup().get();
		click(screen, R.id.alarm_alert_btn);
		// Pressing the alert's button removes that notification and closes the screen.
		assertNull(shadowOf(nm).getNotification(R.layout.cam));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void alarmOnAnotherWeekdayShowsNothing() throws Exception {
		Application app = fire(1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// For a route set on tomorrow's weekday, nothing is posted and no screen is opened.
		assertEquals(0, shadowOf(nm).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void noAlarmsLeaveNoNextAlarm() {
		Application app = RuntimeEnvironment.getApplication();
		// Fired first with no alarms.dat at all, then with a file holding only a blank line. The
		// final count of zero covers both runs.
		new Alarm_receiver().onReceive(app, new Intent(app, Alarm_receiver.class));
		FileOperations.saveInternal(app, "alarms.dat", "\n");
		new Alarm_receiver().onReceive(app, new Intent(app, Alarm_receiver.class));
		assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	/**
	 * Robolectric gives each SurfaceView a fake holder; calling its registered callbacks plays the
	 * system's part in creating the surface.
	 */
	private static void surfaceCreated(Activity a, int surface) {
		SurfaceView sv = (SurfaceView) a.findViewById(surface);
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(sv.getHolder());
	}

	@Test
	public void bslButtonPlaysItsClipAndClosesAtTheEnd() {
		// Every media source reports 1000 ms of playback and no preparation delay, so the clip
		// ends once the clock passes one second.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Main main = Robolectric.setupActivity(Main.class);
		click(main, R.id.bsl);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Video.VIDEO_MAIN, i.getIntExtra("VIDEO", 0));
		org.robolectric.android.controller.ActivityController<Video> screen = Robolectric.buildActivity(Video.class, i).setup();
		Video video = screen.get();
		surfaceCreated(video, R.id.vid_surface);
		ShadowMediaPlayer player = shadowOf(video.mp);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// Advancing the main looper two seconds passes the end of the 1 s clip, and completion
		// closes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(video.isFinishing());
		screen.destroy();
		// After destroy, the player is in END, the state a MediaPlayer enters once it is released.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void cameraTakesAndSavesIntoTheMediaStore() throws Exception {
		Phone.mediaStore();
		// With FILENAME null, the picture goes into a new media-store row, and that row's URI
		// comes back in the result.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ImageCapture.class).putExtra("FILENAME", (String) null);
		ImageCapture cam = Robolectric.buildActivity(ImageCapture.class, in).setup().get();
		SurfaceView sv = (SurfaceView) cam.findViewById(R.id.cam_surface);
		cam.surfaceCreated(sv.getHolder());
		cam.surfaceChanged(sv.getHolder(), 0, 320, 240);
		// Home and back again: the surface goes and comes back, and so does the preview.
		cam.surfaceDestroyed(sv.getHolder());
		cam.surfaceCreated(sv.getHolder());
		cam.surfaceChanged(sv.getHolder(), 0, 320, 240);
		click(cam, R.id.cam_take);
		// Once a picture is taken, the take button turns into Save.
		assertEquals(cam.getString(R.string.save), ((android.widget.Button) cam.findViewById(R.id.cam_take)).getText().toString());
		click(cam, R.id.cam_back); // take another: the row goes, the preview comes back
		Cursor all = cam.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, all.getCount());
		// The first click takes a picture; the second saves it and finishes the screen with
		// RESULT_OK.
		click(cam, R.id.cam_take);
		click(cam, R.id.cam_take);
		assertTrue(cam.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
		Uri saved = Uri.parse(shadowOf(cam).getResultIntent().getStringExtra("FILENAME"));
		Cursor row = cam.getContentResolver().query(saved, new String[] { MediaStore.Images.Media.MIME_TYPE }, null, null, null);
		assertTrue(row.moveToFirst());
		// The saved row is typed image/jpeg.
		assertEquals("image/jpeg", row.getString(0));
	}
}
