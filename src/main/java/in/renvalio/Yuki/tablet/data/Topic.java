/*
 * A serializable topic as the app holds it: text, author, group, images, and reply and vote
 * counts. Fields are plain data with no checks, and the getters return the stored objects
 * themselves, so changes made through them reach the topic.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * A topic posted in a group. images can be null.
 */
public class Topic implements Serializable {

	/**
	 * Serializing a topic also writes the user, group and images it references, so those types
	 * must be serializable too.
	 */
	private static final long serialVersionUID = 1L;

	private String _id;
	private String content;
	private long insertedTime;
	private User user;
	private Group group;
	private Image[] images;
	private int replyCount;
	private int voteCount;
	/**
	 * A Boolean, so it can be null; unboxing a null getVoted() into a boolean throws.
	 */
	private Boolean voted;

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

	public Group getGroup() {
		return group;
	}

	public Image[] getImages() {
		return images;
	}

	public void setImages(Image[] images) {
		this.images = images;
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

	public Boolean getVoted() {
		return voted;
	}

	public void setVoted(Boolean voted) {
		this.voted = voted;
	}
}
