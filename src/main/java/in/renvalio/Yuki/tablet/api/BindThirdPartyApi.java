/*
 * Links a third-party account to the current user. The account's type, key, nickname, avatar URL
 * and extra info become parameters, and the reply is parsed as a User through ApiUtils.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.ThirdPartyAccount;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class BindThirdPartyApi extends AbsApi<User>
{ 
    private static final String URL = ApiUtils.API_BASE_URL + "user/bind_third_party_account";

    private ThirdPartyAccount thirdPartyAccount;

    public BindThirdPartyApi(ThirdPartyAccount thirdPartyAccount)
    {
        this.thirdPartyAccount = thirdPartyAccount;
    }

    @Override
    public ApiCallResponse<User> call(Context context)
    {
        TreeMap<String, String> params = new TreeMap<String, String>();

        params.put("type", String.valueOf(this.thirdPartyAccount.getType()));
        params.put("key", this.thirdPartyAccount.getKey());
        params.put("nickname", this.thirdPartyAccount.getNickname());
        params.put("avatarUrl", this.thirdPartyAccount.getAvatarUrl());
        params.put("extraInfo", this.thirdPartyAccount.getExtraInfo());

        // The request uses POST, yet every parameter, signatures included, is carried in the query
        // string built by getApiUrl. Any null account field is left out of it.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params), "POST");

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, User.class);
    }
}
