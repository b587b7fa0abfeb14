/*
 * Lists votes on a comment page by page. The shorter constructors default to newest first, offset
 * 0 and a limit of 10. call sends limit, offset, sort and commentId as query parameters and parses
 * the reply into a CommentVote array.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.CommentVote;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CommentVoteListApi extends AbsListApi<CommentVote> {

	private static final long serialVersionUID = 1L;

	private String URL;

	/**
	 * Newest first, unlike CommentReplyListApi where the default is oldest first; SORT_TIME holds
	 * exactly this same text.
	 */
	public static final String DEFAULT_SORT = "insertedTime DESC";

	public static final String SORT_HOT = "hot DESC";

	public static final String SORT_TIME = "insertedTime DESC";

	private String sort;

	/**
	 * Smaller than the 20 used by the other list calls here, so a default request asks for ten
	 * votes.
	 */
	private static final int DEFAULT_LIMIT = 10;

	private static final int DEFAULT_OFFSET = 0;

	private String commentId;


	/**
	 * e.g. offset 10 with the default limit asks for votes eleven to twenty in the chosen sort
	 * order.
	 */
	public CommentVoteListApi(String commentId, String sort, int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
		this.commentId = commentId;
		this.sort = sort;
		this.URL = "http://api.app.example/api/v1/comment/" + this.commentId + "/vote";
	}

	public CommentVoteListApi(String commentId) {
		this(commentId, DEFAULT_SORT, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public CommentVoteListApi(String commentId, String sort) {
		this(commentId, sort, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public CommentVoteListApi(String commentId, String sort, int offset) {
		this(commentId, sort, offset, DEFAULT_LIMIT);
	}

	@Override
	public ApiCallResponse<CommentVote[]> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		params.put("sort", sort);
		params.put("commentId", commentId);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, CommentVote[].class);
	};

}
