/*
 * A plain serializable holder for a name and a url; both start null, and the setters store
 * whatever they are given, without checks.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * A link shown in the settings footer.
 */
public class SettingCustomEntrance implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String url;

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
}
