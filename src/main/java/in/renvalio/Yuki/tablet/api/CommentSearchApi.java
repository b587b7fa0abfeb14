/*
 * Searches comments by keyword and returns one page of matches as EpComment objects. The
 * constructors set the keyword and the paging window, with defaults of offset 0 and limit 20. call
 * sends limit, offset and keyword as query parameters through ApiUtils.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CommentSearchApi extends AbsListApi<EpComment> {

	private static final long serialVersionUID = 1L;
	/**
	 * This path carries no id, so the search term travels only as the keyword parameter.
	 */
	private final String URL = "http://api.app.example/api/v1/comment/search";

	private static final int DEFAULT_LIMIT = 20;

	private static final int DEFAULT_OFFSET = 0;

	private String keyword;

	/**
	 * The window is counted in items: offset 40 with limit 20 asks for the third page of twenty.
	 */
	public CommentSearchApi(String keyword, int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
		this.keyword = keyword;
	}

	public CommentSearchApi(String keyword) {
		this(keyword, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public CommentSearchApi(String keyword, String sort) {
		this(keyword, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public CommentSearchApi(String keyword, String sort, int offset) {
		this(keyword, offset, DEFAULT_LIMIT);
	}

	@Override
	public ApiCallResponse<EpComment[]> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		params.put("keyword", keyword);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request,
				EpComment[].class);
	};

}
