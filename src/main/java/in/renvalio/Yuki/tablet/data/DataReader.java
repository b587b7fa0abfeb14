/*
 * Lazily created singleton that reads two cached entries on every call: the current user, null if
 * none is cached, and the download root, falling back to StorageUtils.SDCARD_ROOT.
 */
package in.renvalio.Yuki.tablet.data;

import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

public class DataReader {

	private static DataReader instance = null;

	private DataReader() {
	}

	public static DataReader getInstance() {
		if (instance == null) {
			instance = new DataReader();
		}
		return instance;
	}

	public User getCurrentUser() {
		CachedData cachedData = CachedData.readFromDatabase(DataMgr.CACHE_KEY_USER);
		return cachedData == null ? null : (User) cachedData.getData();
	}

	public String getDownloadRoot() {
	    CachedData cachedData = CachedData.readFromDatabase(DataMgr.CACHE_KEY_DOWNLOAD_PATH);
	    // A cached entry whose data is null returns null, not the fallback.
	    return cachedData == null ? StorageUtils.SDCARD_ROOT : (String) cachedData.getData();
	}

}
