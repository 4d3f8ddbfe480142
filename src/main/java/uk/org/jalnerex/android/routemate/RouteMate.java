/*
 * Reads the "locale_override" preference (default "en") and makes it the JVM default locale. It
 * also writes that locale into the configuration of both the given context's resources and the
 * application's resources. onCreate applies the language once and registers for activity
 * callbacks. Each activity then gets the language again before it is created and before it
 * resumes.
 */
package uk.org.jalnerex.android.routemate;

import java.util.Locale;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The application: applies the language saved by the Language screen, to the application and to
 * each screen as it is created or comes back, so a screen laid out again uses the chosen strings.
 */
public class RouteMate extends Application implements Application.ActivityLifecycleCallbacks {

	@Override
	public void onCreate() {
		super.onCreate();
		updateLanguage(this);
		registerActivityLifecycleCallbacks(this);
	}

	@SuppressWarnings("deprecation")
	public static void updateLanguage(Context context) {
		String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("locale_override", "en");
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		for (Resources res : new Resources[] { context.getResources(), context.getApplicationContext().getResources() }) {
			// The current configuration is copied so only the locale changes; density, orientation
			// and the other settings are kept.
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	/**
	 * Pre-created runs before the activity's onCreate inflates its layout, so its views load the
	 * chosen strings.
	 */
	public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
		updateLanguage(activity);
	}

	/**
	 * Runs again whenever a screen returns, so a screen left behind the Language screen picks up a
	 * language chosen meanwhile.
	 */
	public void onActivityPreResumed(Activity activity) {
		updateLanguage(activity);
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	public void onActivityStarted(Activity activity) {}
	public void onActivityResumed(Activity activity) {}
	public void onActivityPaused(Activity activity) {}
	public void onActivityStopped(Activity activity) {}
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	public void onActivityDestroyed(Activity activity) {}
}
