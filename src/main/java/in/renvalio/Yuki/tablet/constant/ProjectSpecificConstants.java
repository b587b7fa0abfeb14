/*
 * Build-wide configuration strings: an API key, a storage folder name, two access keys and two
 * bucket names, and an authority string equal to the data package name.
 */
package in.renvalio.Yuki.tablet.constant;

public final class ProjectSpecificConstants {

	public static final String API_KEY = "YOUR_API_KEY";

	public static final String FILE_PATH = "PuddingAnime";

	public static final String QINIU_ACCESS_KEY = "YOUR_QINIU_ACCESS_KEY";
	public static final String QINIU_SECRET_KEY = "YOUR_QINIU_SECRET_KEY";
	public static final String QINIU_BUCKET_AVATAR_NAME = "yuki-avatar";
	public static final String QINIU_BUCKET_GROUP_NAME = "yuki-group";
	
	public static final String AUTHORITY = "in.renvalio.Yuki.tablet.data";

}
