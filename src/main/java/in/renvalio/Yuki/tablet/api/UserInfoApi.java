/*
 * Fetches one user's profile as a User. It puts the user id into the path and sends no HTTP method
 * argument.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserInfoApi extends AbsApi<User> {
	private static final String URL = "http://app.example/api/v1/user/:userId";
	private String userId;

	public UserInfoApi(String userId) {
		this.userId = userId;
	}

	@Override
	public ApiCallResponse<User> call(Context context) {
		// A null userId makes String.replace throw NullPointerException.
		String uri = URL.replace(":userId", userId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The id is also sent as a userId parameter, the same duplication the topic classes use
		// with topicId.
		params.put("userId", userId);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				User.class);
	}
}
