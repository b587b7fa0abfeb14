package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * An anime category, also used for the custom entrances of the category grid. A non-empty
 * url opens that url instead of the category's anime list.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String name;
	private Image image;
	private String url;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
