/*
 * Carries what is needed to play one video: its id, the sections it is split into, a total
 * duration, the chosen quality and the qualities on offer, a page URL and a playDirectly flag. The
 * class only stores these values, and it keeps the section and quality arrays as given, without
 * copying them.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class VideoPlayInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * A fixed device type code that this class itself never reads.
     */
    public static final int DEVICE_TYPE_ANDROID = 1003;
    
    private String videoId;
    
    private VideoSection[] sections;
    
    private boolean playDirectly;
    
    /**
     * Held as an int, while each VideoSection keeps its own duration as a double.
     */
    private int duration;
    
    private VideoQuality[] availableQualities;
    
    /**
     * The current quality. Because VideoQuality.equals compares type and description, this can be
     * matched by value against an entry of availableQualities.
     */
    private VideoQuality quality;
    
    private String videoPageUrl;

    public VideoQuality[] getAvailableQualities() {
        return availableQualities;
    }

    public int getDuration() {
        return duration;
    }

    public VideoQuality getQuality() {
        return quality;
    }

    public VideoSection[] getSections() {
        return sections;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoPageUrl() {
		return videoPageUrl;
	}

	public boolean isPlayDirectly() {
        return playDirectly;
    }

    public void setAvailableQualities(VideoQuality[] availableQualities) {
        this.availableQualities = availableQualities;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPlayDirectly(boolean playDirectly) {
        this.playDirectly = playDirectly;
    }

    public void setQuality(VideoQuality quality) {
        this.quality = quality;
    }

    public void setSections(VideoSection[] sections) {
        this.sections = sections;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

	public void setVideoPageUrl(String videoPageUrl) {
		this.videoPageUrl = videoPageUrl;
	}
    
}
