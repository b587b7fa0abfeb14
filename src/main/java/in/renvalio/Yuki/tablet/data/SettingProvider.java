/*
 * Maps every content call straight onto the settings table of the shared DBOpenHelper database,
 * and uses the uri only to build insert results. DBOpenHelper.init in onCreate must have run
 * before any other method calls getInstance.
 */
package in.renvalio.Yuki.tablet.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves Setting.CONTENT_URI from the settings table. Selections and their arguments are passed
 * to SQLite as given, so values travel as "?" arguments.
 */
public class SettingProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		DBOpenHelper.init(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return DBOpenHelper.getInstance().getReadableDatabase().query(Setting.TABLE_NAME,
				projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLite returns -1 when the row can't be inserted, which becomes a null result; row 7
		// inserted under uri gives uri/7.
		long rowId = DBOpenHelper.getInstance().getWritableDatabase()
				.insert(Setting.TABLE_NAME, null, values);
		return rowId == -1 ? null : ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed; a null selection updates every row of the table.
		return DBOpenHelper.getInstance().getWritableDatabase().update(Setting.TABLE_NAME, values,
				selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return DBOpenHelper.getInstance().getWritableDatabase().delete(Setting.TABLE_NAME,
				selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
