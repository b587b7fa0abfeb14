/*
 * Marks one notification read. The constructor builds the full path from the id once. call() then
 * POSTs to that path, with the id also given as a parameter and Notification.class as the result
 * type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Notification;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class NotificationReadApi extends AbsApi<Notification> {

	private static final long serialVersionUID = 1L;
	
	private String URL;
	
	private String notificationId;
	
	public NotificationReadApi(String notificationId) {
		this.notificationId = notificationId;
		// String concatenation turns a null id into the text "null" in the path, so no exception
		// is raised here when the id is missing.
		this.URL = "https://api.example/api/v1/notification/" + notificationId + "/mark_as_read";
	}
	
	@Override
	public ApiCallResponse<Notification> call(Context context) {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The id is sent three ways: in the path, as the notificationId parameter in the URL
		// builder, and through the map given as the third HttpRequest argument.
		params.put("notificationId", notificationId);		
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
				params), "POST", params);
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Notification.class);
		
	}
	
}
