/*
 * Lists replies under a comment a page at a time, ordered by a sort expression. The shorter
 * constructors fill in defaults: ascending insertion time, offset 0 and limit 20. call sends
 * limit, offset, sort and commentId as query parameters and parses the reply into a CommentReply
 * array.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.CommentReply;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CommentReplyListApi extends AbsListApi<CommentReply> {

	private static final long serialVersionUID = 1L;

	private String URL;

	/**
	 * DEFAULT_SORT and SORT_TIME hold the same text, so passing either gives oldest-first order;
	 * SORT_HOT orders by the hot field descending.
	 */
	public static final String DEFAULT_SORT = "insertedTime ASC";

	public static final String SORT_HOT = "hot DESC";

	public static final String SORT_TIME = "insertedTime ASC";

	private String sort;

	private static final int DEFAULT_LIMIT = 20;

	private static final int DEFAULT_OFFSET = 0;

	private String commentId;


	/**
	 * offset and limit are fields this class inherits; e.g. the second page at the default size is
	 * offset 20, limit 20.
	 */
	public CommentReplyListApi(String commentId, String sort, int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
		this.commentId = commentId;
		this.sort = sort;
		this.URL = "http://api.app.example/api/v1/comment/" + this.commentId + "/reply";
	}

	public CommentReplyListApi(String commentId) {
		this(commentId, DEFAULT_SORT, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public CommentReplyListApi(String commentId, String sort) {
		this(commentId, sort, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public CommentReplyListApi(String commentId, String sort, int offset) {
		this(commentId, sort, offset, DEFAULT_LIMIT);
	}

	@Override
	public ApiCallResponse<CommentReply[]> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		params.put("sort", sort);
		params.put("commentId", commentId);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, CommentReply[].class);
	};

}
