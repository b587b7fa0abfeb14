/*
 * Records a watch of one video with a POST to that video's watch path, sending no parameters, and
 * reads the reply as an Anime.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Anime;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

public class VideoWatchApi extends AbsApi<Anime> {
    private static final String URL = "http://api.example/api/v1/video/:videoId/watch/";
    private static final long serialVersionUID = 1;
    private final String videoId;

    public VideoWatchApi(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return this.videoId;
    }

    @Override
    public ApiCallResponse<Anime> call(Context ctx) {
        // A null videoId makes replace throw NullPointerException before any request is built.
        return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, new HttpRequest(ApiUtils.getApiUrl(ctx, URL.replace(":videoId", this.videoId), null), "POST"), Anime.class);
    }
}
