/*
 * Sends a POST to the unbind_third_party_account path under user, with only the numeric type as a
 * parameter, and reads the response as a User.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UnbindThirdPartyApi extends AbsApi<User> {
	private static final String URL = "http://app.example/api/v1/user/unbind_third_party_account";
	private int type;

	public UnbindThirdPartyApi(int type) {
		this.type = type;
	}

	@Override
	public ApiCallResponse<User> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// type is sent as its decimal string, so 2 becomes "2". The class does not check which
		// values are accepted.
		params.put("type", String.valueOf(type));
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params), "POST");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				User.class);
	}
}
