/*
 * Sends a POST to the device unbind_user path with no parameters and reads the response as a
 * Device. The constructor takes nothing, so every instance sends the same request.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Device;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class UnbindUserApi extends AbsApi<Device> {
	private static final String URL = "http://app.example/api/v1/device/unbind_user";

	public UnbindUserApi() {

	}

	@Override
	public ApiCallResponse<Device> call(Context context) {
		// The map stays empty but is still passed to ApiUtils.getApiUrl, the same way the other
		// classes here build their URLs.
		TreeMap<String, String> params = new TreeMap<String, String>();

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params), "POST");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Device.class);
	}
}
