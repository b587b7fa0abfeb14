/*
 * Describes one numbered part of a video: its URL, a host and a script for direct parsing, and its
 * length. VideoPlayInfo holds an array of these parts.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class VideoSection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String videoUrl;
    
    /**
     * Paired with directParseScript; both are stored as given, and nothing here checks that they
     * are set together.
     */
    private String directParseHost;
    
    private String directParseScript;
    
    private int number;
    
    /**
     * Held as a double, so a part can have a fractional length, unlike the int total in
     * VideoPlayInfo.
     */
    private double duration;

    public String getDirectParseHost() {
        return directParseHost;
    }

    public String getDirectParseScript() {
        return directParseScript;
    }

    public double getDuration() {
        return duration;
    }

    public int getNumber() {
        return number;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setDirectParseHost(String directParseHost) {
        this.directParseHost = directParseHost;
    }

    public void setDirectParseScript(String directParseScript) {
        this.directParseScript = directParseScript;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
    
}
