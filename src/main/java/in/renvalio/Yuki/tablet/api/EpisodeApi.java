/*
 * Fetches one episode of an anime by filling the anime id and episode number into the path
 * template. The request carries no extra parameters, and the reply is parsed into an Episode.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Episode;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

public class EpisodeApi extends AbsApi<Episode> {

	private static final long serialVersionUID = 1L;

	private static final String URL = "http://api.app.example/api/v1/anime/:animeId/ep/:epNumber/";

	private final String animeId;

	private final int epNumber;

	public EpisodeApi(String animeId, int epNumber) {
		this.animeId = animeId;
		this.epNumber = epNumber;
	}

	@Override
	public ApiCallResponse<Episode> call(Context ctx) {

		// e.g. animeId "7" and epNumber 3 replace both placeholders, giving a path that ends in
		// anime/7/ep/3/.
		String url = URL.replace(":animeId", animeId).replace(":epNumber", String.valueOf(epNumber));
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, url, null));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, Episode.class);
	};

}
