// Stand-in for the phone's media store (authority "media"), for the tests: Robolectric has none.
// Image rows are kept in SQLite with one file each (_id, _data, title, description, mime_type,
// orientation); it serves insert, query, delete and openFile on
// content://media/external/images/media[/N], and the call scan_file, which gives a file its row.
package uk.org.jalnerex.android.routemate.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhoneMediaStore extends ContentProvider {

	private SQLiteDatabase db;
	private File folder;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
				+ " description TEXT, mime_type TEXT, orientation INTEGER DEFAULT 0)");
		folder = new File(getContext().getCacheDir(), "DCIM");
		folder.mkdirs();
		return true;
	}

	/** The selection narrowed to the row a content://media/.../N address names. */
	private static String where(Uri uri, String selection) {
		if (!uri.getLastPathSegment().matches("\\d+"))
			return selection;
		return DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("images", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("images", null, values);
		File file = new File(folder, id + ".jpg");
		try {
			file.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ContentValues data = new ContentValues();
		data.put(MediaStore.Images.Media.DATA, file.getPath());
		db.update("images", data, "_id = ?", new String[] { Long.toString(id) });
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Cursor c = query(uri, new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs, null);
		while (c.moveToNext())
			new File(c.getString(0)).delete();
		c.close();
		return db.delete("images", where(uri, selection), selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		try {
			if (!c.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		} finally {
			c.close();
		}
	}

	/** scan_file: the row of the file at the absolute path {@code arg}, made if there is none. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method))
			return super.call(method, arg, extras);
		Cursor c = db.query("images", new String[] { "_id" }, "_data = ?", new String[] { arg }, null, null, null);
		long id;
		if (c.moveToFirst()) {
			id = c.getLong(0);
		} else {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, arg);
			row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			id = db.insert("images", null, row);
		}
		c.close();
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("images", values, where(uri, selection), selectionArgs);
	}
}
