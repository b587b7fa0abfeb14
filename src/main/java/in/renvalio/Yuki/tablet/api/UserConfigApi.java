/*
 * Reads one user's UserConfig. It puts the user id into the user_config path and sends an empty
 * parameter map through ApiUtils, with no HTTP method given. UserConfigSaveApi writes to the same
 * path with PUT.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.UserConfig;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserConfigApi extends AbsApi<UserConfig> {
	private static final String URL = "http://app.example/api/v1/user/:userId/user_config";
	private String userId;

	public UserConfigApi(String userId) {
		this.userId = userId;
	}

	@Override
	public ApiCallResponse<UserConfig> call(Context context) {
		// A null userId makes String.replace throw NullPointerException.
		String uri = URL.replace(":userId", userId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				UserConfig.class);
	}
}
