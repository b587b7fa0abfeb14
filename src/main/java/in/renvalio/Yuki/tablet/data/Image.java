package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * An image url with the source's size in pixels. A size of 0 means unknown.
 */
public class Image implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private int width;
	private int height;

	public String getUrl() {
		return url;
	}

	/**
	 * The url of a copy scaled and cropped to width x height, for example
	 * "http://h/a.png?imageView/1/w/100/h/80". A width or height of 0 or less (a layout's
	 * MATCH_PARENT or WRAP_CONTENT) gives the plain url, and a null url stays null.
	 */
	public String getUrl(int width, int height) {
		if (url == null || width <= 0 || height <= 0) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + "imageView/1/w/" + width + "/h/" + height;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
