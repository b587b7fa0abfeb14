package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * What a video parse script reports: the media url and its duration in seconds.
 */
public class VideoParseResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private double duration;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}
}
