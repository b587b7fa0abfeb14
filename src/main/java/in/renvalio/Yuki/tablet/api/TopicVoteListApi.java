/*
 * Pages through the votes on a topic, read as CommentVote records. The constructors settle the
 * topic id, sort, offset and limit, defaulting to newest first with 10 per page. call sends these
 * values with the topic id in a sorted map through ApiUtils. It uses the same path as TopicVoteApi
 * but passes no HTTP method, where TopicVoteApi passes PUT.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.CommentVote;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class TopicVoteListApi extends AbsListApi<CommentVote> {

	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_OFFSET = 0;
	private static final int DEFAULT_LIMIT = 10;
	public static final String SORT_TIME = "insertedTime DESC";
	/**
	 * Either constant may be passed as sort. The string is sent as given, so SORT_HOT reaches the
	 * server as "hot DESC".
	 */
	public static final String SORT_HOT = "hot DESC";
	public static final String DEFAULT_SORT = SORT_TIME;
	private static final String URL = "http://app.example/api/v1/topic/:topicId/vote";
	private String topicId;
	private String sort;

	/**
	 * Every other constructor chains down to this one. For example, new TopicVoteListApi(id,
	 * SORT_HOT, 10) keeps DEFAULT_LIMIT 10 and so asks for the second page.
	 */
	public TopicVoteListApi(String topicId, String sort, int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
		this.topicId = topicId;
		this.sort = sort;
	}

	public TopicVoteListApi(String topicId, String sort) {
		this(topicId, sort, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public TopicVoteListApi(String topicId) {
		this(topicId, DEFAULT_SORT);
	}

	public TopicVoteListApi(String topicId, String sort, int offset) {
		this(topicId, sort, offset, DEFAULT_LIMIT);
	}

	@Override
	public ApiCallResponse<CommentVote[]> call(Context context) {
		// A null topicId makes String.replace throw NullPointerException.
		String uri = URL.replace(":topicId", topicId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		params.put("sort", sort);
		params.put("topicId", topicId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				CommentVote[].class);
	}
}
