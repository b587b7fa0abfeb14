/*
 * Fetches the featured_banner section of the config endpoint, chosen by the fields parameter, and
 * parses it into a FeatureBanner.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.FeatureBanner;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class FeatureBannerApi extends AbsApi<FeatureBanner> {
	private static final long serialVersionUID = 1L;
	private static final String URL = "http://api.app.example/api/v1/config/";

	@Override
	public ApiCallResponse<FeatureBanner> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Only this value differs from CustomEntrancesApi and GroupFeatureBannerApi, which share
		// the same config path.
		params.put("fields", "featured_banner");

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, FeatureBanner.class);
	};
}
