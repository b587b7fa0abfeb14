/*
 * Withdraws a vote on a comment by POSTing to the comment's unvote path, with commentId also sent
 * as a parameter. ApiUtils parses the answer into a CommentVote.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.CommentVote;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CommentUnvoteApi extends AbsApi<CommentVote> {

	private String URL;
	private String commentId;

	public CommentUnvoteApi(String id) {
		this.commentId = id;
		URL = "http://api.app.example/api/v1/comment/" + id + "/unvote";
	}

	@Override
	public ApiCallResponse<CommentVote> call(Context ctx) {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("commentId", commentId);

		// Uses POST, where CommentVoteApi uses PUT on the matching vote path.
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params),
				"POST");
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, CommentVote.class);
	};

}
