/*
 * Pairs any object with an update time and stores it as a Setting value under a name key through
 * DataMgr; readFromDatabase returns null if the setting is missing, holds null, or holds another
 * type.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class CachedData implements Serializable {

	private static final long serialVersionUID = 2L;

	private Object data;
	private long updatedAt;

	public static CachedData readFromDatabase(String key) {
		Setting setting = DataMgr.getInstance().getSetting(key);
		if (setting != null && setting.getValue() != null) {
			if (setting.getValue() instanceof CachedData) {
				return (CachedData) setting.getValue();
			}
		}
		return null;
	}

	public Object getData() {
		return data;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void save(DataMgr dataMgr, String key) {
		// updateSetting upserts by name, so saving again under one key replaces the earlier entry.
		dataMgr.updateSetting(new Setting(key, this));
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

}
