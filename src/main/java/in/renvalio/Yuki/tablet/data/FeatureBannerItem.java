package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * One banner: the image shown and the url opened on a tap.
 */
public class FeatureBannerItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String imageUrl;
	private String url;

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
