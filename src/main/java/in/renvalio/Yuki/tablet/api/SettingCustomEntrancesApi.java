/*
 * Reads the setting_custom_entrances section of the server config with one query, with
 * SettingCustomEntrances.class as the result type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.SettingCustomEntrances;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class SettingCustomEntrancesApi extends
		AbsApi<SettingCustomEntrances> {

	private static final long serialVersionUID = 1L;

	private final static String URL = "https://api.example/api/v1/config/";

	public SettingCustomEntrancesApi() {
	}

	@Override
	public ApiCallResponse<SettingCustomEntrances> call(Context context) {

		TreeMap<String, String> params = new TreeMap<String, String>();
		// Only this field is requested from the shared config URL. PromptedAppApi asks the same
		// URL for promoted_apps, so the two differ only in this value.
		params.put("fields", "setting_custom_entrances");

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				SettingCustomEntrances.class);

	}
}
