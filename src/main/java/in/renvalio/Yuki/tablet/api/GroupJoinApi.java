/*
 * Joins a group: call() fills the group id into the path template, sends a POST with an empty
 * parameter map, and passes plain Serializable to ApiUtils as the result type rather than a data
 * class.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.io.Serializable;
import java.util.TreeMap;

public class GroupJoinApi extends AbsApi<Serializable> {

	private static final long serialVersionUID = 1L;
	
	private final static String URL = "https://api.example/api/v1/group/:groupId/join";
	
	private String groupId;
	
	public GroupJoinApi(String groupId) {
		
		this.groupId = groupId;
		
	}
	
	@Override
	public ApiCallResponse<Serializable> call(Context context) {
		
		String url = URL;
		// A null groupId makes String.replace throw NullPointerException before any request
		// exists. The URL constant itself is never changed, so one object can be called more than
		// once.
		url = url.replace(":groupId", groupId);
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url,
				params), "POST");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Serializable.class);
	}
	
}
