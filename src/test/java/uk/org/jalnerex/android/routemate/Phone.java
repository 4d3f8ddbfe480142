package uk.org.jalnerex.android.routemate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.org.jalnerex.android.routemate.stubs.PhoneContacts;
import uk.org.jalnerex.android.routemate.stubs.PhoneMediaStore;

/** Helpers that play the user's and the system's part in the tests. */
public final class Phone {
	private Phone() {
	}

	/** The screen that {@code from} started last, created as the system would create it. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Hands {@code done}'s result back to {@code to}, as the system does when a screen closes. */
	public static void result(Activity to, Activity done) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = done.getIntent();
		shadowOf(to).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for work on other threads, running the main looper meanwhile, as the phone would. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ShadowToast.getTextOfLatestToast();
	}

	/** Registers the phone's media store. */
	public static void mediaStore() {
		Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
	}

	/** Registers the phone's contacts and adds the given (name, number) pairs. */
	public static void contacts(String... nameNumber) {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		for (int i = 0; i < nameNumber.length; i += 2) {
			ContentValues v = new ContentValues();
			v.put(ContactsContract.Contacts.DISPLAY_NAME, nameNumber[i]);
			v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, nameNumber[i + 1]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
		}
	}
}
