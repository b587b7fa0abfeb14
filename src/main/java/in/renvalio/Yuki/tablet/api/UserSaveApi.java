/*
 * Sends a PUT to the user endpoint with the nickname and avatar URL as query parameters, and reads
 * the reply as a User. Set the fields through the setters before call(); a field that is unset or
 * empty is left out of the request.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserSaveApi extends AbsApi<User> {

	private static final String URL = "http://api.example/api/v1/user";
	private String nickname;
	private String avatarUrl;

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	@Override
	public ApiCallResponse<User> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();

		// Null and empty strings are both skipped, so neither value can be sent as an empty
		// string. If neither field is set, the request carries no parameters.
		if (!TextUtils.isEmpty(nickname)) {
			params.put("nickname", nickname);
		}

		if (!TextUtils.isEmpty(avatarUrl)) {
			params.put("avatarUrl", avatarUrl);
		}

		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(ctx, URL, params), "PUT");

		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request,
				User.class);
	}

}
