package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * One vote on a comment or a topic, carrying the voter.
 */
public class CommentVote implements Serializable {

	private static final long serialVersionUID = 1L;

	private User user;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
