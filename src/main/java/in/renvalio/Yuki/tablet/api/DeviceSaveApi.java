/*
 * Saves the device record on the server with a PUT, optionally carrying a token set beforehand
 * through the setter, and parses the reply into a Device.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Device;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class DeviceSaveApi extends AbsApi<Device> {
	private static final long serialVersionUID = 1L;
	private static final String URL = "http://api.app.example/api/v1/device";
	private String umengToken;

	@Override
	public ApiCallResponse<Device> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// If the setter was never called, the token stays null and the request goes out with no
		// parameters at all, so set it before call to include it.
		if (umengToken != null)
			params.put("umengToken", umengToken);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params),
				"PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, Device.class);
	};

	public String getUmengToken() {
		return umengToken;
	}

	public void setUmengToken(String umengToken) {
		this.umengToken = umengToken;
	}
}
