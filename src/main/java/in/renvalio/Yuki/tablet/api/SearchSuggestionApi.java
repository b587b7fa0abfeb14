/*
 * Fetches search suggestions for a keyword: call() sends the keyword as the only query parameter,
 * with String[].class as the result type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class SearchSuggestionApi extends AbsListApi<String> {

	private static final long serialVersionUID = 1L;

	private final static String URL = "https://api.example/api/v1/anime/search_suggestion";

	private String keyword;
	
	public SearchSuggestionApi(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public ApiCallResponse<String[]> call(Context context) {

		TreeMap<String, String> params = new TreeMap<String, String>();
		// The keyword is sent as given, with no trimming and no empty check. A null keyword goes
		// into the TreeMap as a null value.
		params.put("keyword", keyword);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				String[].class);

	}
}
