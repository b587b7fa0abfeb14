/*
 * Posts a reply to a comment with a PUT request. The constructor fixes the target comment, the
 * reply text and an optional reply being answered. call sends them as parameters through ApiUtils,
 * which parses the result into a CommentReply.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.Yuki.tablet.data.CommentReply;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CommentReplyApi extends AbsApi<CommentReply> {

	private static final long serialVersionUID = 1L;
	private String URL;
	private String commentId;

	private String content; // 回复内容，为字符串类型

	private String relatedReplyId; // 被回复的评论，为空则为回复主评论

	public CommentReplyApi(String commentId, String text, String replyId) {
		URL = "http://api.app.example/api/v1/comment/" + commentId + "/reply";
		this.commentId = commentId;
		this.content = text;
		this.relatedReplyId = replyId;
	}

	@Override
	public ApiCallResponse<CommentReply> call(Context ctx) {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("commentId", commentId);
		params.put("content", content);
		
		// TextUtils.isEmpty treats both null and "" as absent, so in either case the
		// relatedReplyId key is left out of the request entirely.
		if (!TextUtils.isEmpty(relatedReplyId)) {
			params.put("relatedReplyId", relatedReplyId);
		}

		
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params), "PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request, CommentReply.class);
	};

}
