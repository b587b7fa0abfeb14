/*
 * Pairs an id with an Anime and the number of the latest episode watched. That number is an
 * Integer rather than an int, so it may be null.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class UserAnime implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private Anime anime;
	private Integer latestWatchedEpNumber;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public Anime getAnime() {
		return anime;
	}

	public void setAnime(Anime anime) {
		this.anime = anime;
	}

	public Integer getLatestWatchedEpNumber() {
		return latestWatchedEpNumber;
	}

	public void setLatestWatchedEpNumber(Integer latestWatchedEpNumber) {
		this.latestWatchedEpNumber = latestWatchedEpNumber;
	}
}
