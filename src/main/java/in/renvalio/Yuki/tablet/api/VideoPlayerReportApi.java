/*
 * Posts a playback event report for a video and reads the reply as an Activity. The event can be a
 * load start or error, a parse start or error, or a stall. The event type is fixed at
 * construction, and the caller sets the VideoPlayInfo, the section and, for stalls, the stall
 * duration before call(). call() serializes the play info and a snapshot of the device's Build
 * fields to JSON strings, then adds the network kind, section and type. One params map is used
 * both to build the URL and as the POST body.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.data.Activity;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;
import in.renvalio.peterson.network.NetworkUtils;

import java.util.TreeMap;

public class VideoPlayerReportApi extends AbsApi<Activity> {
    /**
     * These are the values to pass to the constructor as type; only TYPE_VIDEO_PLAY_STUCK adds
     * stuckDuration to the report.
     */
    public static final String TYPE_VIDEO_LOAD_ERROR = "videoLoadError";
    public static final String TYPE_VIDEO_LOAD_START = "videoLoadStart";
    public static final String TYPE_VIDEO_PARSE_ERROR = "videoParseError";
    public static final String TYPE_VIDEO_PARSE_START = "videoParseStart";
    public static final String TYPE_VIDEO_PLAY_STUCK = "videoPlayStuck";
    private static final String URL = "http://api.example/api/v1/video/play_report";
    private static final long serialVersionUID = 1;
    /**
     * Defaults to 0 when setSection is never called, and is sent as is.
     */
    private int section;
    private final String type;
    private double stuckDuration;
    private VideoPlayInfo videoPlayInfo;

    public VideoPlayerReportApi(String type) {
        this.type = type;
    }

    public int getSection() {
        return this.section;
    }

    public double getStuckDuration() {
        return this.stuckDuration;
    }

    public VideoPlayInfo getVideoPlayInfo() {
        return this.videoPlayInfo;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public void setStuckDuration(double stuckDuration) {
        this.stuckDuration = stuckDuration;
    }

    public void setVideoPlayInfo(VideoPlayInfo videoPlayInfo) {
        this.videoPlayInfo = videoPlayInfo;
    }

    @Override
    public ApiCallResponse<Activity> call(Context ctx) {
        // Without play info or a non-empty type, no request is made and null is returned, so
        // callers must handle a null response.
        if (this.videoPlayInfo == null || TextUtils.isEmpty(this.type)) {
            return null;
        }
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Each Build field is stored under its own constant name. TIME and SDK_INT are numbers, so
        // they are converted to strings to keep the map String-only.
        TreeMap<String, String> hardwareParams = new TreeMap<String, String>();
        hardwareParams.put("BOARD", Build.BOARD);
        hardwareParams.put("BOOTLOADER", Build.BOOTLOADER);
        hardwareParams.put("BRAND", Build.BRAND);
        hardwareParams.put("CPU_ABI", Build.CPU_ABI);
        hardwareParams.put("CPU_ABI2", Build.CPU_ABI2);
        hardwareParams.put("DEVICE", Build.DEVICE);
        hardwareParams.put("DISPLAY", Build.DISPLAY);
        hardwareParams.put("FINGERPRINT", Build.FINGERPRINT);
        hardwareParams.put("HARDWARE", Build.HARDWARE);
        hardwareParams.put("HOST", Build.HOST);
        hardwareParams.put("ID", Build.ID);
        hardwareParams.put("MANUFACTURER", Build.MANUFACTURER);
        hardwareParams.put("MODEL", Build.MODEL);
        hardwareParams.put("PRODUCT", Build.PRODUCT);
        hardwareParams.put("SERIAL", Build.SERIAL);
        hardwareParams.put("TAGS", Build.TAGS);
        hardwareParams.put("TIME", String.valueOf(Build.TIME));
        hardwareParams.put("TYPE", Build.TYPE);
        hardwareParams.put("USER", Build.USER);
        hardwareParams.put("VERSION_CODENAME", Build.VERSION.CODENAME);
        hardwareParams.put("VERSION_INCREMENTAL", Build.VERSION.INCREMENTAL);
        hardwareParams.put("VERSION_RELEASE", Build.VERSION.RELEASE);
        hardwareParams.put("VERSION_SDK", Build.VERSION.SDK);
        hardwareParams.put("VERSION_SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        // If Jackson fails on the play info, the hardware put is skipped as well and the report
        // goes out without both fields; a failure on the hardware map drops only that field.
        try {
            params.put("videoPlayInfo", DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValueAsString(this.videoPlayInfo));
            params.put("hardwareParams", DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValueAsString(hardwareParams));
        } catch (JsonProcessingException e) {
        }
        // The network kind is read through the application context, not ctx. Any result other than
        // Wi-Fi connected is reported as cellphone.
        if (NetworkUtils.isWifiConnected(YukiApplication.getInstance().getApplicationContext())) {
            params.put("network", "wifi");
        } else {
            params.put("network", "cellphone");
        }
        params.put("section", String.valueOf(this.section));
        params.put("type", this.type);
        // Example: new VideoPlayerReportApi(TYPE_VIDEO_PLAY_STUCK) with setStuckDuration(2.5) adds
        // stuckDuration=2.5. Every other type omits the key, even if a duration was set.
        if (TYPE_VIDEO_PLAY_STUCK.equals(this.type)) {
            params.put("stuckDuration", String.valueOf(this.stuckDuration));
        }
        // The same params map is passed to getApiUrl, with null as the third argument, and to the
        // HttpRequest as the POST parameters.
        return ApiUtils.getApiCallResponseByHttpRequest(ctx, this, new HttpRequest(ApiUtils.getApiUrl(ctx, URL, null, params), "POST", params), Activity.class);
    }
}
