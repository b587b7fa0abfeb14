/*
 * Serializable holder for one reply. CommentReplyAdapter reads its user, content, insertedTime and
 * the nickname of the related reply's user.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * A reply to an episode comment. relatedReply is the reply it answers, or null.
 */
public class CommentReply implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String content;
	/**
	 * A raw long that the adapter passes as it is to TimeUtils.format.
	 */
	private long insertedTime;
	private User user;
	private CommentReply relatedReply;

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

	public CommentReply getRelatedReply() {
		return relatedReply;
	}

	public void setRelatedReply(CommentReply relatedReply) {
		this.relatedReply = relatedReply;
	}
}
