/*
 * A serializable record of one anime's metadata. Several getters replace a null field with a
 * default: the three Integer fields give 0, the director, scenarist and seiyu arrays give an empty
 * array, and watched gives false. Aliases, category names, intro, name, image, score and the onair
 * rule description are returned as stored and may be null.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class Anime implements Serializable {

	/**
	 * Java serialization refuses to read a stream written with a different serialVersionUID, so
	 * objects saved under another value fail to load.
	 */
	private static final long serialVersionUID = 2L;
	
	private String _id;
	private String[] aliases;
	private String[] categoryNames;
	private String[] directorNames;
	private String intro;
	/**
	 * Boxed types let a field hold null when it was never set; the getters, not the fields, supply
	 * the defaults.
	 */
	private Integer onairEpNumber;
	private String[] scenaristNames;
	private String[] seiyuNames;
	private Integer totalEpCount;
	private String name;
	private Image image;
	private Float score;
	private Boolean watched;
	private Integer commentCount;
	private String onairRuleDescription;
	

	public Integer getCommentCount() {
	    return commentCount == null ? 0 : commentCount;
	}

	public void setCommentCount(Integer commentCount) {
	    this.commentCount = commentCount;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String[] getAliases() {
		return aliases;
	}

	public void setAliases(String[] aliases) {
		this.aliases = aliases;
	}

	public String[] getCategoryNames() {
		return categoryNames;
	}

	public void setCategoryNames(String[] categoryNames) {
		this.categoryNames = categoryNames;
	}

	public String[] getDirectorNames() {
		// A new empty array is built on every call while the field is null, and nothing is stored
		// back into the field.
		return directorNames == null ? new String[]{} : directorNames;
	}

	public void setDirectorNames(String[] directorNames) {
		this.directorNames = directorNames;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public Integer getOnairEpNumber() {
		return onairEpNumber == null ? 0 : onairEpNumber;
	}

	public void setOnairEpNumber(Integer onairEpNumber) {
		this.onairEpNumber = onairEpNumber;
	}

	public String[] getScenaristNames() {
		return scenaristNames == null ? new String[]{} : scenaristNames;
	}

	public void setScenaristNames(String[] scenaristNames) {
		this.scenaristNames = scenaristNames;
	}

	public String[] getSeiyuNames() {
		return seiyuNames == null ? new String[]{} : seiyuNames;
	}

	public void setSeiyuNames(String[] seiyuNames) {
		this.seiyuNames = seiyuNames;
	}

	public Integer getTotalEpCount() {
		return totalEpCount == null ? 0 : totalEpCount;
	}

	public void setTotalEpCount(Integer totalEpCount) {
		this.totalEpCount = totalEpCount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Float getScore() {
		// Unlike the other numbers, score has no default, so unboxing it into a float throws
		// NullPointerException when it was never set.
		return score;
	}

	public void setScore(Float score) {
		this.score = score;
	}

	public Boolean getWatched() {
		return watched == null ? false : watched;
	}

	public void setWatched(Boolean watched) {
		this.watched = watched;
	}

	public String getOnairRuleDescription() {
		return onairRuleDescription;
	}

	public void setOnairRuleDescription(String onairRuleDescription) {
		this.onairRuleDescription = onairRuleDescription;
	}

}
