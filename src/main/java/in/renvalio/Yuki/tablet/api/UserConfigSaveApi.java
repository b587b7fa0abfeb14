/*
 * Saves one setting, isCategoryLocked, to a user's config with a PUT on the same path that
 * UserConfigApi reads. It returns the UserConfig from the response.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.UserConfig;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserConfigSaveApi extends AbsApi<UserConfig> {
	private static final String URL = "http://app.example/api/v1/user/:userId/user_config";
	private String userId;
	private int isCategoryLocked = 1;

	public UserConfigSaveApi(String userId, int isCategoryLocked) {
		this.userId = userId;
		this.isCategoryLocked = isCategoryLocked;
	}

	@Override
	public ApiCallResponse<UserConfig> call(Context context) {
		// A null userId makes String.replace throw NullPointerException.
		String uri = URL.replace(":userId", userId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The int goes out as its decimal text, so 0 becomes "0". Nothing here limits it to 0 or
		// 1.
		params.put("isCategoryLocked", String.valueOf(isCategoryLocked));
		// Unlike the other classes here, the same map is passed both to getApiUrl and as a third
		// HttpRequest argument.
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params), "PUT", params);
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				UserConfig.class);
	}
}
