/*
 * Posts a new comment on an episode. The constructor fixes the episode id and the text, and call
 * sends both as parameters in a PUT to the episode's comment path. The created comment is parsed
 * into an EpComment.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class EpCommentApi extends AbsApi<EpComment> {

	private static final long serialVersionUID = 1L;
	private String URL;
	private String epId;

	// comment string
	private String content;

	public EpCommentApi(String epId, String content) {
		this.epId = epId;
		this.content = content;
		this.URL = "http://api.app.example/api/v1/ep/" + epId + "/comment";
	}

	@Override
	public ApiCallResponse<EpComment> call(Context ctx) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("epId", this.epId);
		params.put("content", this.content);

		// EpCommentListApi builds this same path but passes no method argument.
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(ctx, URL, params),
				"PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, request,
				EpComment.class);
	};

}
