/*
 * Sends a POST to a user's follow path with no parameters. The response type is plain
 * Serializable, so callers get whatever ApiUtils builds for that class rather than a typed record.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.io.Serializable;
import java.util.TreeMap;

public class UserFollowApi extends AbsApi<Serializable> {
	private static final String URL = "http://app.example/api/v1/user/:userId/follow";
	private String userId;

	public UserFollowApi(String userId) {
		this.userId = userId;
	}

	@Override
	public ApiCallResponse<Serializable> call(Context context) {
		// A null userId makes String.replace throw NullPointerException before the request is
		// built.
		String uri = URL.replace(":userId", userId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params), "POST");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Serializable.class);
	}

}
