/*
 * Lists global activity a page at a time, filtered by a numeric type. setHot switches the request
 * to the popular variant of the path. call sends limit, offset and the type, under the types key,
 * through ApiUtils and parses an Activity array.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Activity;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class GlobalActivityApi extends AbsListApi<Activity> {

	private static final long serialVersionUID = 1L;

	private String URL;

	private int type;

	/**
	 * Defaults to false, so the plain activity path is used until setHot(true) is called; the flag
	 * is read on each call.
	 */
	private boolean isHot = false;

	public static final int DEFAULT_LIMIT = 20;

	public static final int DEFAULT_OFFSET = 0;

	public GlobalActivityApi(int type, int offset, int limit) {
		URL = "http://api.app.example/api/v1/activity";
		this.offset = offset;
		this.limit = limit;
		this.type = type;
	}

	public GlobalActivityApi(int type) {
		this(type, DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	public GlobalActivityApi(int type, int offset) {
		this(type, offset, DEFAULT_LIMIT);
	}

	public void setHot(boolean hot) {
		this.isHot = hot;
	}

	@Override
	public ApiCallResponse<Activity[]> call(Context ctx) {
		// build the url per call so repeated calls don't stack "/popular"
		String url = URL;
		if (this.isHot) {
			url = URL + "/popular";
		}

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("limit", String.valueOf(limit));
		params.put("offset", String.valueOf(offset));
		// The single int is sent under the plural key types as its decimal text, e.g. type 2
		// becomes "2".
		params.put("types", String.valueOf(type));

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, url, params));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, Activity[].class);
	};

}
