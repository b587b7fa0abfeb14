/*
 * Sends a POST to the unfollow endpoint of one user, with the id from the constructor placed in
 * the URL path, and reads the reply as a plain Serializable.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.io.Serializable;
import java.util.TreeMap;

public class UserUnfollowApi extends AbsApi<Serializable> {
	private static final String URL = "http://api.example/api/v1/user/:userId/unfollow";
	private String userId;

	public UserUnfollowApi(String userId) {
		this.userId = userId;
	}

	@Override
	public ApiCallResponse<Serializable> call(Context ctx) {
		// The id replaces the :userId placeholder, and a null id makes String.replace throw
		// NullPointerException. The params map stays empty.
		String url = URL.replace(":userId", this.userId);
		TreeMap<String, String> params = new TreeMap<String, String>();

		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(ctx, url, params), "POST");
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request,
				Serializable.class);
	}
}
