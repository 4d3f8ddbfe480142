/*
 * Chooses a contact-lookup implementation by the platform's API level; callers get a list adapter,
 * a managed cursor for a display name, and a destination address read from that cursor.
 */
package uk.org.jalnerex.android.routemate;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.widget.CursorAdapter;

/**
 * Contact lookup, through whichever contacts provider the phone's API level has.
 */
public abstract class ContactAPI {

	public static ContactAPI getAPI() {
		if (Build.VERSION.SDK_INT >= 5)
			return new ContactAPISdk5();
		return new ContactAPISdk3();
	}

	public abstract CursorAdapter getAdapter(Activity a);

	public abstract Cursor getManagedCursor(String displayName, Activity a);

	public abstract String getDestinationAddress(Cursor managedCursor);
}
