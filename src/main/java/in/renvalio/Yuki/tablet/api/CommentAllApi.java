/*
 * Fetches one page of episode comments for an anime. The constructors fix the anime id and the
 * paging window. call substitutes the id into the path template, adds limit and offset as
 * parameters, and has ApiUtils build, send and parse the request into an EpComment array.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CommentAllApi extends AbsListApi<EpComment> {

	private static final long serialVersionUID = 1L;
	/**
	 * The ":animeId" placeholder is filled in call on a local copy, so this template stays intact
	 * across repeated calls.
	 */
	private final String URL = "http://api.app.example/api/v1/anime/:animeId/ep_comment";

	private static final int DEFAULT_LIMIT = 20;

	private static final int DEFAULT_OFFSET = 0;

	private String animeId;

	public CommentAllApi(String animeId, int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
		this.animeId = animeId;
	}

	public CommentAllApi(String animeId) {
		this(animeId, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public CommentAllApi(String animeId, String sort) {
		this(animeId, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public CommentAllApi(String animeId, String sort, int offset) {
		this(animeId, offset, DEFAULT_LIMIT);
	}

	@Override
	public ApiCallResponse<EpComment[]> call(Context ctx) {
		
		// animeId must not be null, because String.replace throws NullPointerException on a null
		// replacement; e.g. "42" turns the ":animeId" segment into "42".
		String url = URL.replace(":animeId", animeId);
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, url, params));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request,
				EpComment[].class);
	};

}
