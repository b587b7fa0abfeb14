/*
 * Fetches the group_featured_banner section of the config endpoint through the fields parameter
 * and parses it into a GroupFeatureBanner.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.GroupFeatureBanner;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class GroupFeatureBannerApi extends AbsApi<GroupFeatureBanner> {
	private static final long serialVersionUID = 1L;
	private static final String URL = "http://api.app.example/api/v1/config/";

	@Override
	public ApiCallResponse<GroupFeatureBanner> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Uses the same config path as FeatureBannerApi; this fields value alone selects the group
		// banner section of the config reply.
		params.put("fields", "group_featured_banner");

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request,
				GroupFeatureBanner.class);
	};
}
