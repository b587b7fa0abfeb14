/*
 * Pages through the topics of one group. The constructors fix the group and the inherited offset
 * and limit, which default to 0 and 20. call() puts the group id into the path and sends the
 * paging values as query parameters, with Topic[].class as the result type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Topic;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class TopicListApi extends AbsListApi<Topic> {

	private static final long serialVersionUID = 1L;

	private final static String URL = "https://api.example/api/v1/group/:groupId/topic";

	public final static int DEFAULT_LIMIT = 20;
	public final static int DEFAULT_OFFSET = 0;

	private String groupId;

	public TopicListApi(String groupId) {
		this(groupId, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public TopicListApi(String groupId, int offset) {
		this(groupId, offset, DEFAULT_LIMIT);
	}

	public TopicListApi(String groupId, int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
		this.groupId = groupId;

	}

	@Override
	public ApiCallResponse<Topic[]> call(Context context) {

		String url = URL;
		// The group id goes into the path here and again as a query parameter below. A null id
		// makes String.replace throw NullPointerException.
		url = url.replace(":groupId", groupId);

		TreeMap<String, String> params = new TreeMap<String, String>();
		// For new TopicListApi("5", 20), the sorted parameters are groupId=5, limit=20, offset=20,
		// so groupId comes first because TreeMap orders keys alphabetically.
		params.put("limit", String.valueOf(this.limit));
		params.put("offset", String.valueOf(this.offset));
		params.put("groupId", groupId);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Topic[].class);

	}
}
