/*
 * Posts a reply to one topic. call puts the topic id into the URL path. It then gathers the
 * content, a fixed sort, the optional comma-joined image URLs and the optional related reply id
 * into a sorted map. ApiUtils sends these as a PUT request, and the response is read as one
 * TopicReply. setImageUrls must run before call if images are to be included.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.Yuki.tablet.data.TopicReply;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.StringUtil;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class TopicReplyApi extends AbsApi<TopicReply> {
	private static final long serialVersionUID = 1L;
	public static final String SORT_TIME = "insertedTime ASC";
	private String URL = "http://app.example/api/v1/topic/:topicId/reply";
	private String topicId;
	private String content;
    private String relatedReplyId;
    private String[] imageUrls;

    public void setImageUrls(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

	public TopicReplyApi(String topicId, String content,
			String relatedReplyId) {
		this.topicId = topicId;
		this.content = content;
		this.relatedReplyId = relatedReplyId;
	}

	@Override
	public ApiCallResponse<TopicReply> call(Context context) {
		// A null topicId makes String.replace throw NullPointerException before any request is
		// built.
		String uri = URL.replace(":topicId", topicId);
		// TreeMap keeps keys in alphabetical order, so the parameters go to getApiUrl as content,
		// imageUrls, relatedReplyId, sort.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("content", content);
		params.put("sort", SORT_TIME);

        // A null or empty array adds no imageUrls key. Otherwise, for example, {"a","b"} is joined
        // by StringUtil with a comma separator.
        if(imageUrls != null && imageUrls.length > 0) {
            String implodeUrl = StringUtil.implode(imageUrls, ",");
            params.put("imageUrls", implodeUrl);
        }

		// TextUtils.isEmpty treats both null and "" as absent, so neither case sends
		// relatedReplyId.
		if (!TextUtils.isEmpty(relatedReplyId)) {
			params.put("relatedReplyId", relatedReplyId);
		}
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, uri,
				params), "PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				TopicReply.class);
	}

}
