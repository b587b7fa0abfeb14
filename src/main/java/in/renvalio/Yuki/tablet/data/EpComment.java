/*
 * Serializable holder for one episode comment. It carries the comment's reply count, its vote
 * count and whether the current user has voted on it.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * A comment on an episode. ep carries the episode's number and its anime's id, name, image
 * and category names.
 */
public class EpComment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String content;
	private long insertedTime;
	private User user;
	/**
	 * Has a getter but no setter here, so other code can only read it.
	 */
	private Episode ep;
	/**
	 * This field and the two below are primitives, so they are 0 and false until they are set.
	 */
	private int replyCount;
	private int voteCount;
	/**
	 * This field and voteCount have setters, so they can be changed in place on the loaded object.
	 */
	private boolean voted;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getInsertedTime() {
		return insertedTime;
	}

	public void setInsertedTime(long insertedTime) {
		this.insertedTime = insertedTime;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Episode getEp() {
		return ep;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public int getVoteCount() {
		return voteCount;
	}

	public void setVoteCount(int voteCount) {
		this.voteCount = voteCount;
	}

	public boolean isVoted() {
		return voted;
	}

	public void setVoted(boolean voted) {
		this.voted = voted;
	}
}
