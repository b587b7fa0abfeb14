/*
 * Fetches the whole timetable in one request with no parameters, with Timetable[].class as the
 * result type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Timetable;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class TimetableListApi extends AbsListApi<Timetable> {

	private static final long serialVersionUID = 1L;

	private final static String URL = "https://api.example/api/v1/timetable";

	public TimetableListApi() {
	}

	@Override
	public ApiCallResponse<Timetable[]> call(Context context) {

		// Unlike the other list calls, this one sends no limit or offset, and the inherited paging
		// fields are neither set nor read here.
		TreeMap<String, String> params = new TreeMap<String, String>();

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Timetable[].class);

	}
}
