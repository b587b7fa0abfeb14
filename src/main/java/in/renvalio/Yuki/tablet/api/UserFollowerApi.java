/*
 * Fetches the users who follow one user as a User array, putting the user id into the follower
 * path.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserFollowerApi extends AbsListApi<User> {
	private static final String URL = "http://app.example/api/v1/user/:userId/follower";
	private String userId;

	public UserFollowerApi(String userId) {
		this.userId = userId;
	}

	@Override
	public ApiCallResponse<User[]> call(Context context) {
		// A null userId makes String.replace throw NullPointerException.
		String uri = URL.replace(":userId", userId);
		// No limit or offset is put in the map, so this request carries no paging values, unlike
		// UserFollowingApi.
		TreeMap<String, String> params = new TreeMap<String, String>();
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				User[].class);
	}
}
