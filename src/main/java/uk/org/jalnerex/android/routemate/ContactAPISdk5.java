/*
 * Supplies contact names and phone numbers from the ContactsContract provider. getAdapter wraps an
 * unsorted cursor over all contacts in ContactListAdapter, which shows display names in a dropdown
 * and narrows them by prefix as text is typed. getManagedCursor then finds the phone rows for the
 * chosen display name, and getDestinationAddress reads a number from the cursor's current row.
 */
package uk.org.jalnerex.android.routemate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

@TargetApi(5)
public class ContactAPISdk5 extends ContactAPI {

	/**
	 * DISPLAY_NAME must stay last, because the adapter reads it at index length-1, here 3.
	 */
	private final static String[] PEOPLE_PROJECTION = new String[] { android.provider.ContactsContract.Contacts._ID,
			ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.HAS_PHONE_NUMBER,
			android.provider.ContactsContract.Contacts.DISPLAY_NAME };

	public ContactListAdapter getAdapter(Activity a) {

		// contacts
		ContentResolver content = a.getContentResolver();
		// No sort order is passed, so names appear in whatever order the provider returns.
		Cursor cursor = content.query(ContactsContract.Contacts.CONTENT_URI, PEOPLE_PROJECTION, null, null, null);

		ContactListAdapter adapter = new ContactListAdapter(a, cursor);

		return adapter;
	}

	/**
	 * Queries the phone data table rather than the contacts table, so a contact with several
	 * numbers yields one row per number; only the NUMBER column is returned.
	 */
	@TargetApi(5)
	public Cursor getManagedCursor(String displayName, Activity a) {
		String query[] = new String[1];
		query[0] = ContactsContract.CommonDataKinds.Phone.NUMBER;

		String order = "DISPLAY_NAME = ?";

		Cursor managedCursor = a.managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, query, order,
				new String[] { displayName }, null);
		return managedCursor;
	}

	/**
	 * Reads the current row only; the caller must first position the cursor, and with several
	 * numbers it gets whichever row it moved to.
	 */
	@TargetApi(5)
	public String getDestinationAddress(Cursor managedCursor) {
		return managedCursor
				.getString(managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	}

	public static class ContactListAdapter extends CursorAdapter implements Filterable {

		private ContentResolver mContent;
		private int ppCol = PEOPLE_PROJECTION.length-1;

		public ContactListAdapter(Context context, Cursor c) {
			super(context, c);

			mContent = context.getContentResolver();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final TextView view = (TextView) inflater.inflate(
					android.R.layout.simple_dropdown_item_1line, parent, false);
			view.setText(cursor.getString(ppCol));
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = ((TextView) view);
			tv.setText(cursor.getString(ppCol));
		}

		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(ppCol);
		}

		@Override
		@TargetApi(5)
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Cursor cursor = null;
			if (getFilterQueryProvider() != null) {
				cursor = getFilterQueryProvider().runQuery(constraint);
			}
			else 
			{
				// Same prefix rule as the typed text: "an" becomes "AN*" under GLOB against the
				// upper-cased display name, so "Anna" matches; a null constraint returns every
				// contact.
				StringBuilder buffer = null;
				String[] args = null;
				if (constraint != null) {
					buffer = new StringBuilder();
					buffer.append("UPPER(");
					buffer.append(ContactsContract.Contacts.DISPLAY_NAME);
					buffer.append(") GLOB ?");
					args = new String[] { constraint.toString().toUpperCase() + "*" };
				}
	
				cursor = mContent.query(ContactsContract.Contacts.CONTENT_URI, PEOPLE_PROJECTION,
						buffer == null ? null : buffer.toString(), args, null);
			}
			return cursor;
		}
	}

}
