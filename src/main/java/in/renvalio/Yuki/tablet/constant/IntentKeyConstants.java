/*
 * String keys and int codes kept as compile-time constants; the nine int codes are distinct
 * multiples of 100 from 100 to 900, so a switch over them never has two cases with the same value.
 */
package in.renvalio.Yuki.tablet.constant;

public class IntentKeyConstants {
	public static final String ANIME_NAME = "animeName";
	public static final String EPISODE_ID = "episodeId";
	public static final String VIDEO_PLAY_INFO = "videoPlayInfo";
	public static final String PLAY_LOCAL_FILE = "playLocalFile";

	public static final int USER_INFO_REQUEST = 200;
	public static final int USER_INFO_RESULT = 300;

	public static final int START_PLAYER_CODE = 100;
	public static final int EPISODE_COMMENT_REFRESH = 600;
	public static final int NOTIFICATION_VIEW = 400;
	public static final int NOTIFICATION_READ_ALL = 500;	

	public static final int IMAGE_CHOOSE_REQUEST = 700;
	public static final int IMAGE_CROP_REQUEST = 800;
	public static final int IMAGE_CAMERA_REQUEST = 900;

	public static final String TITLE = "title";
}
