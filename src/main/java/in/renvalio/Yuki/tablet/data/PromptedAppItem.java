package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * A promoted app: its name, icon and description, and the url opened on a tap.
 */
public class PromptedAppItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String url;
	private Image icon;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
