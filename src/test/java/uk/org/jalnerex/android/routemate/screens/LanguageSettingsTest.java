/*
 * Robolectric tests for language choice and developer settings. The language tests drive Main's
 * language button, the Language screen and the locale_override preference. They then read button
 * text on Main and Language in the chosen language. The settings test moves the distance slider
 * and checkboxes on CustomSettings. It then checks the dev_settings preferences, Global's static
 * fields and whether the bsl button is visible.
 */
package uk.org.jalnerex.android.routemate.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;
import uk.org.jalnerex.android.routemate.RouteMate;

@RunWith(RobolectricTestRunner.class)
public class LanguageSettingsTest {

	/**
	 * Global's fields are static and outlive each test, so these values are put back after every
	 * test to keep the tests independent.
	 */
	@After
	public void restore() {
		Global.MAX_DISTANCE = 50;
		Global.SETTING_DISPLAY_BSL = false;
		Global.isRouteManAllowed = false;
	}

	private static String text(Activity a, int id) {
		return ((Button) a.findViewById(id)).getText().toString();
	}

	/** Picks a language on the Language screen opened from Main, and comes back to Main. */
	private static Language choose(ActivityController<Main> c, int checkbox) {
		Main main = c.get();
		main.findViewById(R.id.main_lang).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		Language lang = Robolectric.buildActivity(Language.class, open).setup().get();
		// Ticking a box finishes this Language screen and starts a fresh one, where that box is
		// already ticked.
		lang.findViewById(checkbox).performClick();
		assertTrue(lang.isFinishing());
		Language again = Robolectric.buildActivity(Language.class, shadowOf(lang).getNextStartedActivity()).setup().get();
		assertTrue(((CheckBox) again.findViewById(checkbox)).isChecked());
		// Confirm on the second screen sets RESULT_OK.
		again.findViewById(R.id.lang_select_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		// Main is paused and stopped while Language covers it, gets the result, then restarts and
		// resumes as on the phone. Its buttons are read only after that, in the new language.
		c.pause().stop();
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent());
		c.restart().start().resume();
		return again;
	}

	@Test
	public void greekThenEnglishRelaysMain() {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main main = c.get();
		Language lang = choose(c, R.id.lang_select_el);
		// The choice is stored as the language's code under locale_override.
		assertEquals("el", PreferenceManager.getDefaultSharedPreferences(main).getString("locale_override", null));
		assertEquals("Σχεδιασμός", text(main, R.id.main_plan));
		assertEquals("Χρήση", text(main, R.id.main_use));
		assertEquals("Εντάξει", text(lang, R.id.lang_select_confirm));
		// Only one language stays ticked: choosing Greek clears English.
		assertTrue(!((CheckBox) lang.findViewById(R.id.lang_select_en)).isChecked());

		choose(c, R.id.lang_select_en);
		assertEquals("Plan", text(main, R.id.main_plan));
	}

	@Test
	public void savedLanguageHoldsWhenTheAppStartsAgain() {
		// The preference is written directly and applied the way the app applies it at start, so
		// Main is created in Romanian.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("locale_override", "ro").commit();
		RouteMate.updateLanguage(RuntimeEnvironment.getApplication());
		Main main = Robolectric.setupActivity(Main.class);
		assertEquals("Planificare", text(main, R.id.main_plan));
		RouteMate.updateLanguage(RuntimeEnvironment.getApplication());
	}

	@Test
	public void settingsAreSavedAndUsed() {
		ActivityController<CustomSettings> c = Robolectric.buildActivity(CustomSettings.class).setup();
		CustomSettings s = c.get();
		assertEquals("V 1.0", ((android.widget.TextView) s.findViewById(R.id.versionNumber)).getText().toString());
		SeekBar bar = (SeekBar) s.findViewById(R.id.slider_seek_bar);
		// The slider's value is shifted from its progress: progress 8 is shown as 10 and saved as
		// 10.
		assertEquals(98, bar.getMax());
		bar.setProgress(8);
		assertEquals("10", ((android.widget.TextView) s.findViewById(R.id.slider_value_text_view)).getText().toString());
		((CheckBox) s.findViewById(R.id.custom_settings_bsl_checkbox)).setChecked(false);
		((CheckBox) s.findViewById(R.id.custom_settings_route_man_checkbox)).setChecked(true);
		s.findViewById(R.id.custom_settings_ok).performClick();
		c.pause().stop().destroy();

		// Saved under maxDistance in the dev_settings preferences and also copied into
		// Global.MAX_DISTANCE.
		assertEquals(10, s.getSharedPreferences("dev_settings", 0).getInt("maxDistance", 0));
		assertEquals(10, Global.MAX_DISTANCE);
		assertTrue(Global.isRouteManAllowed);
		Main main = Robolectric.setupActivity(Main.class);
		// With the bsl box unticked, the bsl button is hidden on both Main and Plan.
		assertEquals(View.GONE, main.findViewById(R.id.bsl).getVisibility());
		Plan plan = Robolectric.setupActivity(Plan.class);
		assertEquals(View.GONE, plan.findViewById(R.id.bsl).getVisibility());
	}
}
