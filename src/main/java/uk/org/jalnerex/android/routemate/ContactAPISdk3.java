/*
 * Supplies contact names and phone numbers from the older Contacts.People provider. getAdapter
 * wraps a name-sorted cursor over all people in ContactListAdapter, which shows each name in a
 * one-line dropdown and re-queries by name prefix as the user types. getManagedCursor then looks
 * up the rows whose name equals the chosen one, and getDestinationAddress reads the phone number
 * from the row that cursor sits on.
 */
package uk.org.jalnerex.android.routemate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

public class ContactAPISdk3 extends ContactAPI {

	/**
	 * Column order matters: the adapter reads the name by position, and NAME is index 5 here.
	 */
	private final static String[] PEOPLE_PROJECTION = new String[] {
        Contacts.People._ID,
        Contacts.People.PRIMARY_PHONE_ID,
        Contacts.People.TYPE,
        Contacts.People.NUMBER,
        Contacts.People.LABEL,
        Contacts.People.NAME
    };
	
	public ContactListAdapter getAdapter(Activity a) {
 
		// contacts
		ContentResolver content = a.getContentResolver();
		Cursor cursor = content.query(android.provider.Contacts.People.CONTENT_URI, PEOPLE_PROJECTION,
				null, null, android.provider.Contacts.People.NAME + " ASC");

		ContactListAdapter adapter = new ContactListAdapter(a, cursor);
		
		return adapter;
	}
	
	/**
	 * Returns only the NUMBER column for people whose name exactly equals displayName;
	 * managedQuery ties the cursor's life to the activity, so the caller should not close it.
	 */
	public Cursor getManagedCursor(String displayName, Activity a) {
		String query[] = new String[1];
		query[0] = android.provider.Contacts.People.NUMBER;

		String order = "People.NAME = ?";

		Cursor managedCursor = a.managedQuery(android.provider.Contacts.People.CONTENT_URI, query, order,
				new String[] { displayName }, null);
		return managedCursor;
	}	
	
	/**
	 * Reads the current row, so the cursor must already be moved onto a row, for example with
	 * moveToFirst; an empty result has no row to read.
	 */
	public String getDestinationAddress(Cursor managedCursor) {
		return managedCursor.getString(managedCursor.getColumnIndex(android.provider.Contacts.People.NUMBER));
	}	
	
	public static class ContactListAdapter extends CursorAdapter implements
			Filterable {

		private ContentResolver mContent;
		private int ppCol = 5;	// index of the name column in PEOPLE_PROJECTION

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

		/**
		 * Supplies the text put into the field when a suggestion is picked, so the field receives
		 * the contact's name.
		 */
		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(ppCol);
		}

		@SuppressWarnings("deprecation")
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			if (getFilterQueryProvider() != null) {
				return getFilterQueryProvider().runQuery(constraint);
			}

			// A non-null constraint becomes a case-insensitive prefix match: typing "jo" gives the
			// argument "JO*", which matches "John" and "Joanna" because both sides are
			// upper-cased; null leaves the selection empty so every person is returned.
			StringBuilder buffer = null;
			String[] args = null;
			if (constraint != null) {
				buffer = new StringBuilder();
				buffer.append("UPPER(");
				buffer.append(android.provider.Contacts.People.NAME);
				buffer.append(") GLOB ?");
				args = new String[] { constraint.toString().toUpperCase() + "*" };
			}

			return mContent.query(android.provider.Contacts.People.CONTENT_URI, PEOPLE_PROJECTION, buffer == null ? null : buffer.toString(), args,
					android.provider.Contacts.People.NAME + " ASC");
		}
	}
}
