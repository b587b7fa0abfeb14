package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * A user as the server shows it to the caller: following tells whether the caller follows this
 * user. token is sent only for the caller's own account, which is cached as the current user.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String nickname;
	private Image avatar;
	private String token;
	private boolean following;
	private int followingCount;
	private int followerCount;

	/**
	 * Marks this user as followed and counts the caller among the followers, before the server
	 * has answered.
	 */
	public void followUser() {
		following = true;
		followerCount++;
	}

	public void unFollowUser() {
		following = false;
		followerCount--;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public Image getAvatar() {
		return avatar;
	}

	public String getToken() {
		return token;
	}

	public boolean isFollowing() {
		return following;
	}

	public int getFollowingCount() {
		return followingCount;
	}

	public int getFollowerCount() {
		return followerCount;
	}
}
