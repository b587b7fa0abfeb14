/*
 * Fetches one group by id: call() fills groupId into the path template, passes that path and an
 * empty parameter map to ApiUtils.getApiUrl, then hands the request to ApiUtils with Group.class
 * as the result type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Group;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class GroupInfoApi extends AbsApi<Group> {

	private static final long serialVersionUID = 1L;

	private final static String URL = "https://api.example/api/v1/group/:groupId";

	private String groupId;

	public GroupInfoApi(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public ApiCallResponse<Group> call(Context context) {

		String url = URL;
		// groupId must be non-null, because String.replace throws NullPointerException on a null
		// replacement and no request is built.
		url = url.replace(":groupId", groupId);

		TreeMap<String, String> params = new TreeMap<String, String>();

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Group.class);

	}

}
