/*
 * Lists one user's activities a page at a time. The constructor builds the user-specific URL up
 * front and keeps the type, offset and limit. call sends limit, offset and type in a sorted map
 * through ApiUtils and reads the result as an Activity array.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Activity;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserActivityApi extends AbsListApi<Activity> {

	private static final long serialVersionUID = 1L;
	public static final int DEFAULT_OFFSET = 0;
	public static final int DEFAULT_LIMIT = 20;
	private String URL;
	private String userId;
	private int type;

	/**
	 * Both shorter constructors chain to the four-argument one. For example, (id, type, 40) asks
	 * for items from offset 40, 20 at a time.
	 */
	public UserActivityApi(String userId, int type) {
		this(userId, type, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public UserActivityApi(String userId, int type, int offset) {
		this(userId, type, offset, DEFAULT_LIMIT);
	}

	public UserActivityApi(String userId, int type, int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
		this.type = type;
		// The path is fixed here rather than in call. For example, userId "42" gives
		// .../user/42/activity. With concatenation a null id becomes the text "null" instead of
		// throwing.
		this.URL = "http://app.example/api/v1/user/" + userId + "/activity";
		this.userId = userId;
	}

	@Override
	public ApiCallResponse<Activity[]> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		// The single int type is sent under the plural key types.
		params.put("types", String.valueOf(type));
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Activity[].class);
	}

}
