package in.renvalio.Yuki.tablet.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * The database behind SettingProvider, holding the settings table built from Setting's column
 * lists.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "yuki.db";
	private static final int DB_VERSION = 1;

	private static DBOpenHelper instance = null;

	public static DBOpenHelper getInstance() {
		return instance;
	}

	/**
	 * Later calls are ignored, like DataMgr.init. The provider calls it too, since it is created
	 * before the application.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new DBOpenHelper(context.getApplicationContext());
		}
	}

	private DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + Setting.TABLE_NAME + " (");
		for (int i = 0; i < Setting.COLUMNS.length; i++) {
			sql.append(i == 0 ? "" : ", ").append(Setting.COLUMNS[i]).append(' ')
					.append(Setting.COLUMNS_TYPE[i]);
		}
		db.execSQL(sql.append(')').toString());
		for (String[] columns : Setting.INDEX_COLUMNS) {
			db.execSQL("CREATE INDEX " + Setting.TABLE_NAME + "_" + TextUtils.join("_", columns) + " ON "
					+ Setting.TABLE_NAME + " (" + TextUtils.join(", ", columns) + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + Setting.TABLE_NAME);
		onCreate(db);
	}

}
