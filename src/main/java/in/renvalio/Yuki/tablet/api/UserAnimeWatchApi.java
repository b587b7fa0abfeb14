/*
 * Sends a POST to an anime's watch path and reads the resulting UserAnime. Unlike
 * UserAnimeUnwatchApi, it is keyed by anime id rather than user-anime id. That id arrives through
 * setAnimeId, which must be called before call.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.UserAnime;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserAnimeWatchApi extends AbsApi<UserAnime> {

	private static final long serialVersionUID = 1L;
	private static final String URL = "http://app.example/api/v1/anime/:animeId/watch";

	private String animeId;

	public UserAnimeWatchApi() {
	}

	@Override
	public ApiCallResponse<UserAnime> call(Context context) {
     	// A null animeId makes String.replace throw NullPointerException. The map below stays
     	// empty.
     	String url = URL.replace(":animeId", animeId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url,
				params), "POST");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				UserAnime.class);
	}

	public String getAnimeId() {
		return animeId;
	}

	public void setAnimeId(String animeId) {
		this.animeId = animeId;
	}
}
