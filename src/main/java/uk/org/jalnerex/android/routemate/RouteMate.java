package uk.org.jalnerex.android.routemate;

import java.util.Locale;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * The application: applies the language saved by the Language screen.
 */
public class RouteMate extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		updateLanguage(this);
	}

	@SuppressWarnings("deprecation")
	public static void updateLanguage(Context context) {
		String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("locale_override", "en");
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
