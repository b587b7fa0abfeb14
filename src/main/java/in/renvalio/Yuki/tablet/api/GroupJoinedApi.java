/*
 * Lists the groups a user has joined, one page at a time. The constructors fix userId and the
 * inherited offset and limit fields. call() then sends all three as query parameters, with
 * Group[].class as the result type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Group;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class GroupJoinedApi extends AbsListApi<Group> {

	private static final long serialVersionUID = 1L;

	private final static String URL = "https://api.example/api/v1/group/joined";

	public final static int DEFAULT_LIMIT = 20;
	public final static int DEFAULT_OFFSET = 0;

	private String userId;

	/**
	 * Starts at the first page, with offset 0 and limit 20.
	 */
	public GroupJoinedApi(String userId) {
		this(userId, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public GroupJoinedApi(String userId, int offset) {
		this(userId, offset, DEFAULT_LIMIT);
	}

	public GroupJoinedApi(String userId, int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
		this.userId = userId;

	}

	@Override
	public ApiCallResponse<Group[]> call(Context context) {

		// TreeMap keeps its keys sorted, so the parameters come out as limit, offset, userId. For
		// new GroupJoinedApi("7", 40) they are limit=20, offset=40, userId=7.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(this.limit));
		params.put("offset", String.valueOf(this.offset));
		params.put("userId", userId);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Group[].class);

	}
}
