/*
 * Casts a vote on a comment by sending a PUT to the comment's vote path, repeating the id as the
 * commentId parameter, and parses the reply into a CommentVote.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.CommentVote;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CommentVoteApi extends AbsApi<CommentVote> {

	private String URL;

	private String commentId;

	public CommentVoteApi(String id) {
		this.commentId = id;
		// The id is fixed here, so one instance always votes on the comment it was built for.
		URL = "http://api.app.example/api/v1/comment/" + id + "/vote";
	}

	@Override
	public ApiCallResponse<CommentVote> call(Context ctx) {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("commentId", commentId);

		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params),
				"PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, CommentVote.class);
	};

}
