/*
 * Pages through the user_anime watched list. No user id appears in either the path or the
 * parameters. call passes only limit and offset through ApiUtils and reads the result as a
 * UserAnime array.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.UserAnime;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UserAnimeListApi extends AbsListApi<UserAnime> {

	private static final long serialVersionUID = 1L;
	private static final String URL = "http://app.example/api/v1/user_anime/watched";
	public static final int DEFAULT_OFFSET = 0;
	public static final int DEFAULT_LIMIT = 20;

	public UserAnimeListApi(int offset) {
		this(offset, DEFAULT_LIMIT);
	}

	public UserAnimeListApi() {
		this(DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	/**
	 * Both shorter constructors end here. For example, new UserAnimeListApi(40) requests items
	 * from offset 40, 20 at a time, which is the third page.
	 */
	public UserAnimeListApi(int offset, int limit) {
		super();
		this.offset = offset;
		this.limit = limit;
	}

	@Override
	public ApiCallResponse<UserAnime[]> call(Context context) {
		// Only the paging values are sent. TreeMap orders them as limit and then offset.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				UserAnime[].class);
	}

}
