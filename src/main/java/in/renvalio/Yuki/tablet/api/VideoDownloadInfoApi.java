/*
 * Requests download information for one section of a video and returns it as a VideoPlayInfo.
 * Before call(), the caller sets the video id through a setter, and may also set quality and
 * section. call() builds the query from these fields and fills defaults for any left unset.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.Yuki.tablet.data.VideoQuality;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class VideoDownloadInfoApi extends AbsApi<VideoPlayInfo> {
    private static final String URL = "http://api.example/api/v1/video/:videoId/download_info/";
    private static final long serialVersionUID = 1;
    /**
     * -1 means "not set" for both quality and section; call() replaces it with a default instead
     * of sending it.
     */
    private int quality = -1;
    private int sectionNumber = -1;
    private String videoId;

    public int getQuality() {
        return this.quality;
    }

    public int getSectionNumber() {
        return this.sectionNumber;
    }

    public String getVideoId() {
        return this.videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setSectionNumber(int sectionNumber) {
        this.sectionNumber = sectionNumber;
    }

    @Override
    public ApiCallResponse<VideoPlayInfo> call(Context ctx) {
        // videoId has no default, so setVideoId must run first, or replace throws
        // NullPointerException.
        String url = URL.replace(":videoId", this.videoId);
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Example: if sectionNumber was never set, -1 is sent as "0"; setSectionNumber(2) sends
        // "2". The TreeMap keeps its keys in sorted order: deviceType, quality, sectionNumber.
        params.put("sectionNumber", String.valueOf(this.sectionNumber == -1 ? 0 : this.sectionNumber));
        params.put("quality", String.valueOf(this.quality == -1 ? VideoQuality.TYPE_HD : this.quality));
        params.put("deviceType", String.valueOf(VideoPlayInfo.DEVICE_TYPE_ANDROID));
        return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, new HttpRequest(ApiUtils.getApiUrl(ctx, url, params)), VideoPlayInfo.class);
    }
}
