/*
 * Serializable holder for one group. creator, memberCount, topicCount and joined have getters
 * only, so other code can read them but not change them.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String name;
	private String intro;
	private Image icon;
	private User creator;
	private int memberCount;
	private int topicCount;
	/**
	 * Boxed, so it can be null as well as true or false. Code that unboxes it needs a value to be
	 * present.
	 */
	private Boolean joined;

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

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public User getCreator() {
		return creator;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public int getTopicCount() {
		return topicCount;
	}

	public Boolean getJoined() {
		return joined;
	}
}
