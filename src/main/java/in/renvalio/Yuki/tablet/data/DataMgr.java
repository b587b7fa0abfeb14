/*
 * Process-wide singleton that stores named Setting rows through the ContentResolver at
 * Setting.CONTENT_URI. init must run before getInstance, which returns null until then, and init
 * also sets up DBOpenHelper. getSetting returns null on any error or missing row, the typed
 * getters fall back to a default, and updateSetting inserts a new name or updates the existing
 * rows.
 */
package in.renvalio.Yuki.tablet.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

public class DataMgr {

	public static final String CACHE_KEY_USER = "User";
	public static final String CACHE_KEY_DOWNLOAD_PATH = "Download.path";

	private static DataMgr instance = null;

	public static DataMgr getInstance() {
		return instance;
	}

	/**
	 * Synchronized with a null check, so only the first call creates the instance and later calls,
	 * even with another Context, are ignored.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new DataMgr(context);
		}
	}

	private final Context context;

	private DataMgr(Context context) {
		DBOpenHelper.init(context);
		this.context = context;
	}

	public Setting getSetting(String name) {
		try {
			if (context == null) {
				return null;
			}
			ContentResolver contentResolver = context.getContentResolver();
			if (contentResolver == null) {
				return null;
			}
			Cursor cur = contentResolver.query(Setting.CONTENT_URI, null, "name=?",
					new String[] { name }, null);
			if (cur != null) {
				Setting setting = null;
				// Only the first matching row is read; any further rows with the same name are
				// ignored.
				if (cur.moveToFirst()) {
					setting = Setting.fromCursor(cur);
				}
				cur.close();
				return setting;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getSettingIntValueWithDefault(String name, int defaultData) {
		Setting setting = getSetting(name);
		// The value must already be an Integer: a stored Long 5 fails the instanceof check and the
		// default is returned.
		return (setting != null && setting.getValue() instanceof Integer) ? (Integer) setting.getValue() : defaultData;
	}

	public long getSettingLongValueWithDefault(String name, long defaultData) {
		Setting setting = getSetting(name);
		return (setting != null && setting.getValue() instanceof Long) ? (Long) setting.getValue() : defaultData;
	}

	public void removeSetting(String name) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(Setting.CONTENT_URI, "name=?", new String[] { name });
	}

	public void updateSetting(Setting setting) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cur = contentResolver.query(Setting.CONTENT_URI, new String[] { "name" },
				"name=?", new String[] { setting.getName() }, null);
		// With no row for this name yet, the full values are inserted; otherwise every row with
		// the name is updated with toUpdateContentValues.
		if (cur.getCount() == 0) {
			contentResolver.insert(Setting.CONTENT_URI, setting.toContentValues());
		} else {
			contentResolver.update(Setting.CONTENT_URI, setting.toUpdateContentValues(), "name=?",
					new String[] { setting.getName() });
		}
		cur.close();
	}
	
}
