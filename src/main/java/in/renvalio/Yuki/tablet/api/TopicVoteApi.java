/*
 * Sends a PUT to a topic's vote path and reads the response as a Topic. The topic id is put into
 * the URL and also sent as a parameter, following the same pattern as TopicUnvoteApi.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Topic;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class TopicVoteApi extends AbsApi<Topic> {
	private final String URL = "http://app.example/api/v1/topic/:topicId/vote";
	private String topicId;

	public TopicVoteApi(String topicId) {
		this.topicId = topicId;
	}

	@Override
	public ApiCallResponse<Topic> call(Context context) {
		// A null topicId makes String.replace throw NullPointerException before any request is
		// built.
		String uri = URL.replace(":topicId", topicId);
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("topicId", topicId);
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params), "PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Topic.class);
	}
}
