/*
 * Lists comments on an episode a page at a time. The shorter constructors fall back to newest
 * first, offset 0 and limit 20. call sends limit, offset, sort and epId as query parameters and
 * parses the reply into an EpComment array.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class EpCommentListApi extends AbsListApi<EpComment> {

	private static final long serialVersionUID = 1L;

	private String URL;

	/**
	 * DEFAULT_SORT equals SORT_TIME; pass SORT_HOT to order by the hot field descending instead.
	 */
	public static final String DEFAULT_SORT = "insertedTime DESC";

	public static final String SORT_HOT = "hot DESC";

	public static final String SORT_TIME = "insertedTime DESC";

	private String sort;

	private static final int DEFAULT_LIMIT = 20;

	private static final int DEFAULT_OFFSET = 0;

	private String epId;


	/**
	 * sort is sent unchanged, so callers normally pass one of the constants above; e.g. (id,
	 * SORT_HOT, 20) asks for the hottest comments 21 to 40.
	 */
	public EpCommentListApi(String epId, String sort, int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
		this.epId = epId;
		this.sort = sort;
		this.URL = "http://api.app.example/api/v1/ep/" + this.epId + "/comment";
	}

	public EpCommentListApi(String epId) {
		this(epId, DEFAULT_SORT, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public EpCommentListApi(String epId, String sort) {
		this(epId, sort, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public EpCommentListApi(String epId, String sort, int offset) {
		this(epId, sort, offset, DEFAULT_LIMIT);
	}

	@Override
	public ApiCallResponse<EpComment[]> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		params.put("sort", sort);
		params.put("epId", epId);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, EpComment[].class);
	};

}
