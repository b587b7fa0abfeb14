/*
 * Sends a POST to mark_as_unwatched for one user-anime entry and reads the updated UserAnime. The
 * id is not a constructor argument: setUserAnimeId must run before call, which reads the id to
 * fill the path.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.UserAnime;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserAnimeUnwatchApi extends AbsApi<UserAnime> {

	private static final long serialVersionUID = 1L;
	private static final String URL = "http://app.example/api/v1/user_anime/:userAnimeId/mark_as_unwatched";

	private String userAnimeId;

	public UserAnimeUnwatchApi() {
	}

	@Override
	public ApiCallResponse<UserAnime> call(Context context) {
		// If the setter was never called, userAnimeId is null and String.replace throws
		// NullPointerException before any request exists.
		String url = URL.replace(":userAnimeId", userAnimeId);
		// No parameters are sent. The entry is identified only by the path.
		TreeMap<String, String> params = new TreeMap<String, String>();
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url,
				params), "POST");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				UserAnime.class);
	}

	public String getUserAnimeId() {
		return userAnimeId;
	}

	public void setUserAnimeId(String userAnimeId) {
		this.userAnimeId = userAnimeId;
	}
}
