/*
 * Sends a POST to a topic's unvote path and reads the response as a Topic. The topic id is
 * substituted into the URL and also repeated in the parameter map.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Topic;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class TopicUnvoteApi extends AbsApi<Topic> {
	private final String URL = "http://app.example/api/v1/topic/:topicId/unvote";
	private String topicId;

	public TopicUnvoteApi(String topicId) {
		this.topicId = topicId;
	}

	@Override
	public ApiCallResponse<Topic> call(Context context) {
		// A null topicId makes String.replace throw NullPointerException before getApiUrl is
		// reached.
		String uri = URL.replace(":topicId", topicId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("topicId", topicId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params), "POST");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Topic.class);
	}
}
