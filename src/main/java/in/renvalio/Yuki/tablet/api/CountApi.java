/*
 * Accumulates named counters in memory and sends them together in one POST. addCount adds to a
 * key's running total. call serializes the whole map as JSON under the data parameter, clears it,
 * and sends it through ApiUtils.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Entity;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class CountApi extends AbsApi<Entity> {
	private static final long serialVersionUID = 1L;
	private static final String URL = "http://api.app.example/api/v1//counter/count";
	/**
	 * Keys map to totals; e.g. addCount("a") twice, then addCount("a", 3), leaves a at 5.
	 */
	private HashMap<String, Integer> data = new HashMap<String, Integer>();

	public void addCount(String key) {
		addCount(key, 1);
	}

	public void addCount(String key, int num) {
		int cur = 0;
		if (data.containsKey(key)) {
			cur = data.get(key);
		}
		data.put(key, cur + num);
	}

	@Override
	public ApiCallResponse<Entity> call(Context ctx) {
		if (data.size() == 0) {
			// Returns null instead of a response when nothing is pending, so callers must check
			// before using the result.
			return null;
		}
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("data", new JSONObject(data).toString());
		// Cleared right after serialization and before the request goes out, so counts added later
		// start a fresh batch.
		data.clear();

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params),
				"POST");
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, Entity.class);
	};
	
	public HashMap<String, Integer> getData() {
		return data;
	}

	public void setData(HashMap<String, Integer> data) {
		this.data = data;
	}
}
