/*
 * Loads a single comment by id with a GET request. The id is placed in the path at construction
 * and also sent as the commentId parameter, and ApiUtils parses the reply into one EpComment.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CommentDetailApi extends AbsApi<EpComment> {
	private String URL;
	private String commentId;

	public CommentDetailApi(String id) {
		commentId = id;
		// The path is fixed here, so one instance always addresses the comment it was built for.
		URL = "http://api.app.example/api/v1/comment/" + id;
	}

	@Override
	public ApiCallResponse<EpComment> call(Context context) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("commentId", commentId);

		HttpRequest request = new HttpRequest(
				ApiUtils.getApiUrl(context, URL, params), "GET");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				EpComment.class);
	};

}
