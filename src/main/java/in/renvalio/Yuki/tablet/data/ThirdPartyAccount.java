/*
 * A serializable record of one account on an outside sign-in service: a numeric type, a key and
 * profile text. Each field is set and read as is, with no checks.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * An account on a sign-in platform. Type 101 is Sina Weibo and 102 is QZone.
 */
public class ThirdPartyAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An int, so an unset type reads 0, which matches neither of the codes listed above.
	 */
	private int type;
	private String key;
	private String nickname;
	private String avatarUrl;
	private String extraInfo;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
}
