package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * An airing anime. image is an optional picture of its own; some entries have none.
 */
public class OnairAnime implements Serializable {

	private static final long serialVersionUID = 1L;

	private Anime anime;
	private Image image;

	public Anime getAnime() {
		return anime;
	}

	public void setAnime(Anime anime) {
		this.anime = anime;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}
}
