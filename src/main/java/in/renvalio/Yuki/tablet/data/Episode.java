/*
 * Entity subclass holding one episode's number and videos along with its anime's id, name, image
 * url and category names. The number is a primitive int and reads 0 when never set, while every
 * other field reads null until set.
 */
package in.renvalio.Yuki.tablet.data;

import android.content.ContentValues;

public class Episode extends Entity {

	private static final long serialVersionUID = 2L;
	
	private String animeId;
	private String animeName;
	private String animeImageUrl;
	private String[] animeCategoryNames;
    private int number;
    private Video[] videos;
    
    public String[] getAnimeCategoryNames() {
		return animeCategoryNames;
	}
	public void setAnimeCategoryNames(String[] animeCategoryNames) {
		this.animeCategoryNames = animeCategoryNames;
	}
	public String getAnimeImageUrl() {
		return animeImageUrl;
	}
	public void setAnimeImageUrl(String animeImageUrl) {
		this.animeImageUrl = animeImageUrl;
	}
	public String getAnimeId() {
		return animeId;
	}
	public String getAnimeName() {
		return animeName;
	}
	public int getNumber() {
		return number;
	}
	public Video[] getVideos() {
		return videos;
	}
	
	public void setAnimeId(String animeId) {
		this.animeId = animeId;
	}
	public void setAnimeName(String animeName) {
		this.animeName = animeName;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public void setVideos(Video[] videos) {
		this.videos = videos;
	}
	
	@Override
	public ContentValues toContentValues() {
		return null;
	}
	@Override
	public ContentValues toUpdateContentValues() {
		return null;
	}
	
}
