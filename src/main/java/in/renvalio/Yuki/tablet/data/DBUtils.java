/*
 * Reads typed values from Cursor columns by name and writes non-null values into ContentValues. A
 * missing column gives a default (null, false, 0 or 0f) instead of an error. Lists and other
 * objects are stored as Java-serialized byte blobs by putNotNull and putObject and read back by
 * getListFromCursor and getObjectFromCursor. Any serialization error is printed and results in
 * null on read or an omitted key on write.
 */
package in.renvalio.Yuki.tablet.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.List;

public final class DBUtils {
	
	public static byte[] getBlobFromCursor(Cursor cur, String key) {
		// getColumnIndex returns -1 for a column not in the cursor, which every typed getter here
		// maps to its default.
		int index = cur.getColumnIndex(key);
		return (index == -1) ? null : cur.getBlob(index);
    }
	
	public static boolean getBooleanFromCursor(Cursor cur, String key) {
		int index = cur.getColumnIndex(key);
		// Booleans are stored as ints: 0 reads as false and any other value, for example 2, reads
		// as true.
		return (index == -1) ? false : DataUtils.toBoolean(cur.getInt(index));
	}
	
	public static float getFloatFromCursor(Cursor cur, String key) {
		int index = cur.getColumnIndex(key);
		return (index == -1) ? 0f : cur.getFloat(index);
	}
	
	public static int getIntFromCursor(Cursor cur, String key) {
		int index = cur.getColumnIndex(key);
		// A missing column and a stored 0 both return 0, so callers cannot tell them apart.
		return (index == -1) ? 0 : cur.getInt(index);
	}
	
    /**
     * Returns null for a missing column, a null blob or a failed read.
     */
    public static List<?> getListFromCursor(Cursor cur, String key) {
    	byte[] bytes = getBlobFromCursor(cur, key);
    	if (bytes == null) {
    		return null;
    	}
        try {
    		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return (List<?>)ois.readObject();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return null;
    }
	
	public static long getLongFromCursor(Cursor cur, String key) {
		int index = cur.getColumnIndex(key);
		return (index == -1) ? 0 : cur.getLong(index);
	}
	
	public static Object getObjectFromCursor(Cursor cur, String key) {
		Object object = null;
    	byte[] bytes = getBlobFromCursor(cur, key);
    	if (bytes != null) {
    		try {
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
				object = ois.readObject();
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
    	}
    	return object;
    }
	
	public static String getStringFromCursor(Cursor cur, String key) {
		int index = cur.getColumnIndex(key);
		return (index == -1) ? null : cur.getString(index);
	}

	/**
	 * A null value leaves the key out, so an update keeps that column as it was and an insert
	 * falls back to the column default; true and false are written as 1 and 0.
	 */
	public static void putNotNull(ContentValues contentValues, String key, Boolean value) {
		if (value != null) {
			contentValues.put(key, DataUtils.toInt(value));
		}
	}

	public static void putNotNull(ContentValues contentValues, String key, Float value) {
		if (value != null) {
			contentValues.put(key, value);
		}
	}

	public static void putNotNull(ContentValues contentValues, String key, Integer value) {
		if (value != null) {
			contentValues.put(key, value);
		}
	}

	public static void putNotNull(ContentValues contentValues, String key,
			List<?> value) {
		if (value != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// writeObject throws NotSerializableException, an IOException, when an element is
				// not Serializable; it is caught below, so the key is then not put.
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(value);
				oos.flush();
				contentValues.put(key, bos.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	public static void putNotNull(ContentValues contentValues, String key, Long value) {
		if (value != null) {
			contentValues.put(key, value);
		}
	}
	
	public static void putNotNull(ContentValues contentValues, String key, String value) {
		if (value != null) {
			contentValues.put(key, value);
		}
	}

	public static void putObject(ContentValues contentValues, String key, Object value) {
		if (value != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(value);
				oos.flush();
				contentValues.put(key, bos.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Private constructor blocks instantiation of this static helper class.
	 */
	private DBUtils() {}
}
