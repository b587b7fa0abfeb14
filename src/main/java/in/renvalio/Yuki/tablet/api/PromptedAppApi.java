/*
 * Reads one section of the server config: call() asks the config endpoint for the promoted_apps
 * field only, with PromptedApp.class as the result type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.PromptedApp;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class PromptedAppApi extends AbsApi<PromptedApp> {

	private static final long serialVersionUID = 1L;

	private final static String URL = "https://api.example/api/v1/config/";

	public PromptedAppApi() {
	}

	@Override
	public ApiCallResponse<PromptedApp> call(Context context) {

		TreeMap<String, String> params = new TreeMap<String, String>();
		// The fields value selects what the shared config URL returns. SettingCustomEntrancesApi
		// uses the same URL with a different value.
		params.put("fields", "promoted_apps");

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				PromptedApp.class);

	}
}
