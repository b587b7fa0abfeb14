/*
 * Fetches a single topic: call() fills topicId into the path template, sends an empty parameter
 * map, and uses Topic.class as the result type.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Topic;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class TopicApi extends AbsApi<Topic> {

	private final String URL = "https://api.example/api/v1/topic/:topicId";

	private String topicId;

	public TopicApi(String topicId) {
		this.topicId = topicId;
	}

	@Override
	public ApiCallResponse<Topic> call(Context context) {

		String url = URL;
		// topicId must be non-null, since String.replace throws NullPointerException on a null
		// replacement. The template field itself is left untouched, so the same object can be
		// called again.
		url = url.replace(":topicId", topicId);

		TreeMap<String, String> params = new TreeMap<String, String>();

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url,
				params));
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Topic.class);

	}

}
