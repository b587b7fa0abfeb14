/*
 * Logs in with an account from an outside provider. call() copies five fields of the
 * ThirdPartyAccount into POST parameters and asks ApiUtils for a User result. The account is read
 * only when call() runs, so any edits made to the same object before then are what gets sent.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.ThirdPartyAccount;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class LoginByThirdPartyApi extends AbsApi<User> {

	private final static String URL = "https://api.example/api/v1/user/login_by_third_party_account";

	private ThirdPartyAccount thirdPartyAccount;

	public LoginByThirdPartyApi(ThirdPartyAccount thirdPartyAccount) {
		this.thirdPartyAccount = thirdPartyAccount;
	}

	@Override
	public ApiCallResponse<User> call(Context context) {

		TreeMap<String, String> params = new TreeMap<String, String>();
		// thirdPartyAccount must be non-null, or this first getter call throws
		// NullPointerException. TreeMap accepts null values, so a missing nickname or avatar URL
		// is put in as null rather than dropped.
		params.put("type", String.valueOf(thirdPartyAccount.getType()));
		params.put("key", thirdPartyAccount.getKey());
		params.put("nickname", thirdPartyAccount.getNickname());
		params.put("avatarUrl", thirdPartyAccount.getAvatarUrl());
		params.put("extraInfo", thirdPartyAccount.getExtraInfo());

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params), "POST");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				User.class);

	}

}
