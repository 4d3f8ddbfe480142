// Stand-in for the phone's contacts provider (authority com.android.contacts), for the tests:
// Robolectric has none. Contacts are kept in SQLite; it serves ContactsContract.Contacts and
// CommonDataKinds.Phone rows and takes an insert of a contact with a display name and a number.
package uk.org.jalnerex.android.routemate.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class PhoneContacts extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, number TEXT)");
		db.execSQL("CREATE VIEW contacts AS SELECT _id, 'lookup' || _id AS lookup,"
				+ " number IS NOT NULL AS has_phone_number, display_name FROM people");
		db.execSQL("CREATE VIEW phones AS SELECT _id, _id AS contact_id, display_name, number AS data1 FROM people"
				+ " WHERE number IS NOT NULL");
		return true;
	}

	private static String table(Uri uri) {
		String path = uri.getPath();
		if (path.startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.getPath()))
			return "phones";
		if (path.startsWith(ContactsContract.Contacts.CONTENT_URI.getPath()))
			return "contacts";
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		table(uri);
		ContentValues row = new ContentValues();
		row.put("display_name", values.getAsString(ContactsContract.Contacts.DISPLAY_NAME));
		row.put("number", values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, db.insert("people", null, row));
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI here, unlike the phone's contacts provider, which gives the contact
		// or phone MIME type.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and gives 0 here, as delete below does, unlike the phone's provider,
		// which updates and deletes rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
