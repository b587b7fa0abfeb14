/*
 * Marks all notifications read with one POST that carries no parameters, with Notification.class
 * as the result type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Notification;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class NotificationReadAllApi extends AbsApi<Notification> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * This is an instance field rather than a static one, though every instance gets the same
	 * value.
	 */
	private final String URL = "https://api.example/api/v1/notification/mark_all_as_read";
	
	public NotificationReadAllApi() {
		
	}
	
	@Override
	public ApiCallResponse<Notification> call(Context context) {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The same empty map goes both into the URL builder and in as the third HttpRequest
		// argument.
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params), "POST", params);
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Notification.class);
		
	}
	
}
