/*
 * Asks for the downloadable videos of one anime, identified in the path, and parses the reply as a
 * Video array through ApiUtils.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Video;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class AnimeVideoDownloadableApi extends AbsListApi<Video>
{
    private static final long serialVersionUID = 1L;

    private static final String URL = ApiUtils.API_BASE_URL + "anime/:animeId/video/downloadable";

    private String animeId;

    public AnimeVideoDownloadableApi(String animeId)
    {
        this.animeId = animeId;
    }

    @Override
    public ApiCallResponse<Video[]> call(Context context)
    {
        String apiUrl = URL.replace(":animeId", animeId);

        TreeMap<String, String> params = new TreeMap<String, String>();

        // Only the Android device type is added; unlike the paged list APIs, no limit or offset is
        // sent.
        params.put("deviceType", String.valueOf(VideoPlayInfo.DEVICE_TYPE_ANDROID));

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, apiUrl, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Video[].class);

    }

    public String getAnimeId()
    {
        return animeId;
    }

    public void setAnimeId(String animeId)
    {
        this.animeId = animeId;
    }
}
