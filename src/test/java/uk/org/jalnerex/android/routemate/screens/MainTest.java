/*
 * Robolectric tests that each button and options-menu item on Main starts its screen, that Use
 * opens Load in ACT_USE mode, and that the credits screen closes on OK.
 */
package uk.org.jalnerex.android.routemate.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Takes the next started intent off the shadow's queue. Returns null when nothing was started
	 * or when the intent names no component.
	 */
	private static Class<?> started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent() == null ? null : classOf(next);
	}

	private static Class<?> classOf(Intent i) {
		try {
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// An unknown class name fails the test instead of passing a null on.
			throw new AssertionError(e);
		}
	}

	@Test
	public void mainButtonsAndMenuStartTheirScreens() {
		Main main = Robolectric.setupActivity(Main.class);
		main.findViewById(R.id.main_plan).performClick();
		assertEquals(Plan.class, started(main));
		main.findViewById(R.id.main_use).performClick();
		Intent use = shadowOf(main).getNextStartedActivity();
		assertEquals(Load.class, classOf(use));
		assertEquals(Global.ACT_USE, use.getIntExtra("MODE", 0));
		main.findViewById(R.id.main_lang).performClick();
		assertEquals(Language.class, started(main));

		// Menu ids and the screens they must open, paired by index.
		int[] items = { Global.MENU_ITEM_CREDITS, Global.MENU_ITEM_CUSTOM_SETTINGS, Global.MENU_ITEM_SERVER };
		Class<?>[] screens = { Credits.class, CustomSettings.class, ServerConnect.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			assertEquals(screens[i], started(main));
		}
	}

	@Test
	public void creditsCloseWithOk() {
		Credits credits = Robolectric.setupActivity(Credits.class);
		credits.findViewById(R.id.cred_ok).performClick();
		// Runs queued main-thread work before checking that the screen is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(credits.isFinishing());
	}
}
