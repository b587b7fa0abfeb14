/*
 * Models one row of a name/value settings table: a string key and an arbitrary object value.
 * fromCursor reads a row into a Setting, and toContentValues or toUpdateContentValues turn one
 * back into column values. The NAME_ constants are the strings callers put in the name column, and
 * CONTENT_URI and the column arrays describe the table to the data layer. The typed getters narrow
 * the stored Object to the type a caller expects and return null for any other type, so the code
 * that reads a key must agree with the code that writes it on the stored type.
 */
package in.renvalio.Yuki.tablet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Setting extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "settings";

    public static final String _NAME = "name";
    public static final String _VALUE = "value";

    /**
     * Column names in the same index order as COLUMNS_TYPE, with name first.
     */
    public static final String[] COLUMNS = { _NAME, _VALUE };

    /**
     * Declared types paired index by index with COLUMNS; because name is the primary key, the
     * table holds at most one row per setting name.
     */
    public static final String[] COLUMNS_TYPE = { "TEXT PRIMARY KEY", "BOLB" };

    /**
     * Content URI for this table, formed by appending TABLE_NAME as the path under the data
     * authority.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://in.renvalio.Yuki.tablet.data/" + TABLE_NAME);

    /**
     * The strings below are values for the name column, and each one identifies a single stored
     * setting; two constants holding the same string would address the same row.
     */
    public static final String NAME_FIRST_STARTED = "FirstStarted";

    public static final String NAME_DEVICE = "Device";
    public static final String NAME_DEVICE_SPECIFICATION = "DeviceSpecification";
    public static final String NAME_DEVICE_UPDATED_AT = "Device.UpdatedAt";

    public static final String NAME_HWACCELERATION_ENABLED = "VideoPlayer.HWAccelerationEnabled";

    public static final String NAME_NOTIFICATION_UPDATED_AT = "Notification.UpdatedAt";
    public static final String NAME_NOTIFICATION_GETUI_CLIENT_ID = "Notification.Getui.ClientId";

    public static final String NAME_USER = "User";

    public static final String NAME_HOME_HOME_TAB_CATEGORY = "Home.HomeTab.Cateogry";
    public static final String NAME_HOME_HOME_TAB_ENTRANCEITEMS = "Home.HomeTab.EntranceItems";
    public static final String NAME_HOME_HOME_TAB_TAGS = "Home.HomeTab.HuoLists";
    public static final String NAME_HOME_HOME_TAB_VIDEOS = "Home.HomeTab.Episodes";
    public static final String NAME_HOME_HOME_TAB_BANNERITEMS = "Home.HomeTab.BannerItems";

    public static final String NAME_HOME_HOME_TAB_CHANNEL_MV = "Home.HomeTab.ChannelMV";
    public static final String NAME_HOME_HOME_TAB_CHANNEL_ENTRANCE_ITEMS = "Home.HomeTab.ChannelEntranceItems";
    public static final String NAME_HOME_HOME_TAB_CHANNEL_FEATURED_SERIESES = "Home.HomeTab.ChannelFeaturedSerieses";

    public static final String NAME_HOME_HOME_TAB_FEATURED_SERIES = "Home.HomeTab.FeaturedSeries";
    public static final String NAME_HOME_HOME_TAB_FEATURED_MOVIE = "Home.HomeTab.FeaturedMovie";
    public static final String NAME_HOME_HOME_TAB_HOT_IMAGE = "Home.HomeTab.HotImages";

    public static final String NAME_HOME_HOME_TAB_SERIES_LIST = "Home.HomeTab.SeriesList";

    public static final String NAME_HOME_HOME_TAB_SUGGEST_TAG_CACHE = "HomeActivityListTab.SuggestTagCache";

    public static final String NAME_HOME_SEARCH_TAB_TAG_GROUPS = "Home.SearchTab.TagGroups";
    public static final String NAME_HOME_SEARCH_CONFIG_CATEGORY = "Home.SearchTab.ConfigCategory";

    public static final String NAME_CONCERN_FLAG = "Anim.Concern";
    public static final String NAME_REMINDER_TIME = "VideoPlayer.ReminderTime";
    public static final String NAME_VIDEO_PLAYER_QUALITY_SELECTION = "VideoPlayer.QualitySelection";
    public static final String NAME_VIDEO_PLAYER_PLAY_PROGRESS = "VideoPlayer.PlayProgress";
    public static final String NAME_VIDEO_PLAYER_PLAY_RECORD = "VideoPlayer.PlayRecord";

    public static final String NAME_DOWNLOAD_FILE = "Download.File";
    public static final String NAME_DOWNLOAD_PATH = "Download.path";
    public static final String NAME_DOWNLOAD_URLS = "Download.Urls";
    public static final String NAME_DOWNLOAD_INFO = "Download.Info";
    public static final String NAME_DOWNLOAD_WAITING = "Download.Waiting";
    public static final String NAME_DOWNLOAD_DOWNLOADING = "Download.Downloading";
    public static final String NAME_DOWNLOAD_PAUSING = "Download.Pausing";

    public static final String NAME_GESTURE_TIPS = "VideoPlayer.Gesture.Tips";

    public static final String NAME_SERIES_VIEWED_VIDEO_NUMBER = "Series.Viewed.Video.Number";
    public static final String NAME_TOPIC_ACTIVITY_VIEWED_COMMENT_COUNT = "TopicActivity.ViewedCommentCount";

    public final static String DOWNLOAD_APK_ID = "Apk.Id";
    
    /**
     * Ends with a slash, so appending a file name directly gives a path inside this folder.
     */
    public final static String NAME_VIDEO_CACHE_FOLDER = "cache/";

    /**
     * Builds a Setting from the cursor's current row: name is read as a string and value through
     * DBUtils.getObjectFromCursor. The cursor must already sit on a row that has both columns.
     */
    public static Setting fromCursor(Cursor cur) {
        return new Setting(
                DBUtils.getStringFromCursor(cur, _NAME),
                DBUtils.getObjectFromCursor(cur, _VALUE)
                );
    }

    /*
     * DB
     */

    public static final String[][] INDEX_COLUMNS = {
            { _NAME } };

    private String name;

    /**
     * Holds any object, and its run-time type decides which typed getter returns it.
     */
    private Object value;

    /**
     * Creates a setting whose name and value are both null, for callers that fill it in through
     * the setters.
     */
    public Setting() {
        init(null, null);
    }

    public Setting(String name, Object value) {
        init(name, value);
    }

    /**
     * Each typed getter checks the stored object with instanceof and returns null for a null value
     * or any other type, without converting. For example, a value stored as Integer 5 gives 5 from
     * getIntValue but null from getLongValue.
     */
    public Boolean getBooleanValue() {
        return (value instanceof Boolean) ? ((Boolean) value) : null;
    }

    public Integer getIntValue(){
        return (value instanceof Integer) ? ((Integer) value) : null;
    }

    /**
     * Returns the stored list itself with an unknown element type, so callers cast the elements
     * themselves.
     */
    public List<?> getListValue() {
        return (value instanceof List<?>) ? ((List<?>) value) : null;
    }

    public Long getLongValue() {
        return (value instanceof Long) ? ((Long) value) : null;
    }

    public Map<?, ?> getMapValue() {
        return (value instanceof Map<?, ?>) ? ((Map<?, ?>) value) : null;
    }

    public String getName() {
        return name;
    }

    public String getStringValue() {
        return (value instanceof String) ? ((String) value) : null;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Both constructors go through this, so the two fields are set in one place.
     */
    private void init(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Holds both columns, sized for two entries: name through putNotNull and value through
     * putObject.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues ret = new ContentValues(2);
        DBUtils.putNotNull(ret, _NAME, name);
        DBUtils.putObject(ret, _VALUE, value);

        return ret;
    }

    /**
     * Carries only the value column. The row is identified by name, its primary key, so an update
     * leaves the name as it is.
     */
    @Override
    public ContentValues toUpdateContentValues() {
        ContentValues ret = new ContentValues(1);
        DBUtils.putObject(ret, _VALUE, value);

        return ret;
    }

}
