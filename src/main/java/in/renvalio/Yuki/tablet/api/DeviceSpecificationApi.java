package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.DeviceSpecification;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

/**
 * Fetches the player settings the server has for this device, which the decorated deviceKey,
 * brand and model identify.
 */
public class DeviceSpecificationApi extends AbsApi<DeviceSpecification> {
	private static final long serialVersionUID = 1L;
	private static final String URL = ApiUtils.API_BASE_URL + "device/specification";

	@Override
	public ApiCallResponse<DeviceSpecification> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params));
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request,
				DeviceSpecification.class);
	}
}
