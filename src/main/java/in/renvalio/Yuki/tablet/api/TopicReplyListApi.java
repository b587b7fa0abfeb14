/*
 * Fetches one page of replies for a topic. The constructors fill offset, limit and sort, falling
 * back to 0, 20 and ascending insertion time. call puts these values and the topic id into a
 * sorted map, which ApiUtils turns into the request URL, and the response is read as a TopicReply
 * array. No HTTP method is passed here, whereas TopicReplyApi passes PUT on the same path.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.TopicReply;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class TopicReplyListApi extends AbsListApi<TopicReply> {
	private static final long serialVersionUID = 1L;
	private final String URL = "http://app.example/api/v1/topic/:topicId/reply";
	private static final int DEFAULT_OFFSET = 0;
	private static final int DEFAULT_LIMIT = 20;
	public static final String SORT_TIME = "insertedTime asc";
	public static final String DEFAULT_SORT = SORT_TIME;

	private String topicId;
	private String sort;

	/**
	 * The other three constructors all end here. offset and limit are fields inherited from
	 * AbsListApi, so a later page is a new instance: for example, offset 20 with limit 20 asks for
	 * the second page.
	 */
	public TopicReplyListApi(String topicId, String sort, int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
		this.topicId = topicId;
		this.sort = sort;
	}

	public TopicReplyListApi(String topicId, String sort) {
		this(topicId, sort, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public TopicReplyListApi(String topicId) {
		this(topicId, DEFAULT_SORT);
	}

	public TopicReplyListApi(String topicId, String sort, int offset) {
		this(topicId, sort, offset, DEFAULT_LIMIT);
	}

	@Override
	public ApiCallResponse<TopicReply[]> call(Context context) {
		// The topic id goes both into the path and into the parameter map. A null id makes
		// String.replace throw NullPointerException.
		String uri = URL.replace(":topicId", topicId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		// sort is sent exactly as given. A null sort is stored in the map as a null value, because
		// TreeMap only rejects null keys.
		params.put("sort", sort);
		params.put("topicId", topicId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				TopicReply[].class);
	}
}
