/*
 * Serializable holder for one notification. The read state is a boxed Boolean that can be changed
 * in place.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * A notification for the current user. url is opened on a tap.
 */
public class Notification implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String content;
	private long insertedTime;
	private String url;
	/**
	 * Can be null as well as true or false. NotificationListAdapter negates it to enable or grey
	 * the row text, and readAll sets it to true.
	 */
	private Boolean isRead;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(Boolean isRead) {
		this.isRead = isRead;
	}
}
