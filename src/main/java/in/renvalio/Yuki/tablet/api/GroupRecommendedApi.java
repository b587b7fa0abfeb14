/*
 * Pages through recommended groups. The constructors set the inherited offset and limit, which
 * default to 0 and 20. call() sends both as query parameters, with Group[].class as the result
 * type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Group;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class GroupRecommendedApi extends AbsListApi<Group> {

	private static final long serialVersionUID = 1L;

	private final static String URL = "https://api.example/api/v1/group/recommended";

	public final static int DEFAULT_LIMIT = 20;
	public final static int DEFAULT_OFFSET = 0;

	public GroupRecommendedApi() {
		this(DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public GroupRecommendedApi(int offset) {
		this(offset, DEFAULT_LIMIT);
	}

	/**
	 * Both values are stored as given, with no range check here, so a zero or negative value
	 * reaches the request unchanged.
	 */
	public GroupRecommendedApi(int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
	}

	@Override
	public ApiCallResponse<Group[]> call(Context context) {

		// For new GroupRecommendedApi(20), the sorted map holds limit=20 and offset=20, which is
		// the second page of 20 items.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(this.limit));
		params.put("offset", String.valueOf(this.offset));

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Group[].class);

	}
}
