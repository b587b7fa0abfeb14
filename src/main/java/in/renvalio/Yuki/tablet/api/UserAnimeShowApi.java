/*
 * Fetches one UserAnime record. It puts the anime id into the path and sends an empty parameter
 * map through ApiUtils, with no HTTP method given.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.UserAnime;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserAnimeShowApi extends AbsApi<UserAnime> {
	private static final long serialVersionUID = 1L;
	private static final String URL = "http://app.example/api/v1/user_anime/:animeId";
	private String animeId;

	public UserAnimeShowApi(String animeId) {
		this.animeId = animeId;
	}

	@Override
	public ApiCallResponse<UserAnime> call(Context context) {
		// The placeholder is :animeId, so the constructor argument is put into the path as an
		// anime id. A null value throws NullPointerException here.
		String url = URL.replace(":animeId", animeId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				UserAnime.class);
	}
}
