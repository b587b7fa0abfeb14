/*
 * Pages through the users that one user follows. The constructors fix the user id, offset and
 * limit, with 0 and 20 as defaults. call puts the id in the path and limit and offset in a sorted
 * map for ApiUtils, and reads the result as a User array.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserFollowingApi extends AbsListApi<User> {
	public static final int DEFAULT_OFFSET = 0;
	public static final int DEFAULT_LIMIT = 20;
	private static final String URL = "http://app.example/api/v1/user/:userId/following";
	private String userId;

	/**
	 * The shorter constructors chain here. For example, new UserFollowingApi(id, 20) keeps
	 * DEFAULT_LIMIT 20 and so asks for the second page.
	 */
	public UserFollowingApi(String userId, int offset, int limit) {
		this.userId = userId;
		this.offset = offset;
		this.limit = limit;
	}

	public UserFollowingApi(String userId, int offset) {
		this(userId, offset, DEFAULT_LIMIT);
	}

	public UserFollowingApi(String userId) {
		this(userId, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	@Override
	public ApiCallResponse<User[]> call(Context context) {
		// A null userId makes String.replace throw NullPointerException.
		String uri = URL.replace(":userId", userId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				User[].class);
	}
}
