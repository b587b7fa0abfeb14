/*
 * Reports that a push message arrived by POSTing its key, with Entity.class as the result type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Entity;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class PushReceivedApi extends AbsApi<Entity> {

	private static final long serialVersionUID = 1L;
	
	private final static String URL = "https://api.example/api/v1//push/received";
	
	private String key;
	
	public PushReceivedApi(String key) {
		this.key = key;
	}
	
	@Override
	public ApiCallResponse<Entity> call(Context context) {
		
		// With no key, nothing is sent and call() returns null rather than a response object,
		// which callers must handle. An empty key is not caught here and is still sent.
		if (key == null)
			return null;
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("key", key);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params), "POST");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Entity.class);
		
	}
	
}
