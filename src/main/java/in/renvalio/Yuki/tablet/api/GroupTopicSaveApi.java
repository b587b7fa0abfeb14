/*
 * Saves a new topic in a group with a PUT request. The constructor fixes the group, and the two
 * setters optionally add text and images. call() builds the parameter map from whatever has been
 * set, so the setters only take effect if they run before call(). The reply is requested as a
 * Topic.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;
import android.text.TextUtils;

import in.renvalio.Yuki.tablet.data.Topic;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.StringUtil;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class GroupTopicSaveApi extends AbsApi<Topic> {
	
	private static final long serialVersionUID = 1L;
	
	private final static String URL = "https://api.example/api/v1/group/:groupId/topic";
	
	private String groupId;
	
	private String content;
	private String[] imageUrls;
	
	public GroupTopicSaveApi(String groupId) {
		this.groupId = groupId;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setImageUrls(String[] imageUrls) {
		this.imageUrls = imageUrls;
	}

	@Override
	public ApiCallResponse<Topic> call(Context context) {

		String url = URL;
		url = url.replace(":groupId", groupId);

		TreeMap<String, String> params = new TreeMap<String, String>();
		// TextUtils.isEmpty treats null and "" alike, so unset or empty content is left out of the
		// request rather than sent blank.
		if (!TextUtils.isEmpty(content)) {
			params.put("content", content);
		}
		// All images travel as one parameter: the array is passed to StringUtil.implode with a
		// comma separator. A null or empty array sends no imageUrls key at all.
		if (imageUrls != null && imageUrls.length > 0) {
			params.put("imageUrls", StringUtil.implode(imageUrls, ","));
		}
		HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, url,
				params), "PUT");
		return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
				Topic.class);
	}

}
