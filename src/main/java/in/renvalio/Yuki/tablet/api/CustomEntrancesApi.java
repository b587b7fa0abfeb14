/*
 * Fetches the custom_entrances section of the config endpoint, selected by the fields parameter,
 * and parses it into a CustomEntrance.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.CustomEntrance;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CustomEntrancesApi extends AbsApi<CustomEntrance> {
	private static final long serialVersionUID = 1L;
	private static final String URL = "http://api.app.example/api/v1/config/";

	@Override
	public ApiCallResponse<CustomEntrance> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// FeatureBannerApi and GroupFeatureBannerApi use the same config path and differ only in
		// this fields value.
		params.put("fields", "custom_entrances");

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request,
				CustomEntrance.class);
	};
}
