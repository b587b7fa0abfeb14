/*
 * Groups the per-episode VideoDownloadTaskInfo records of one anime and rolls their state up.
 * Completion needs every episode to be done, and sizes are summed or estimated from the episodes'
 * own figures.
 */
package in.renvalio.Yuki.tablet.download;

import in.renvalio.Yuki.tablet.data.Image;

import java.util.ArrayList;
import java.util.List;

public class AnimeDownloadTaskInfo {

	private String animeId;
	private String animeName;
	private Image animeImage;
	private List<VideoDownloadTaskInfo> videoDownloadTaskInfos = new ArrayList<VideoDownloadTaskInfo>();

	public String getAnimeId() {
		return animeId;
	}

	public void setAnimeId(String animeId) {
		this.animeId = animeId;
	}

	public String getAnimeName() {
		return animeName;
	}

	public void setAnimeName(String animeName) {
		this.animeName = animeName;
	}

	public Image getAnimeImage() {
		return animeImage;
	}

	public void setAnimeImage(Image animeImage) {
		this.animeImage = animeImage;
	}

	public List<VideoDownloadTaskInfo> getVideoDownloadTaskInfos() {
		return videoDownloadTaskInfos;
	}

	public void setVideoDownloadTaskInfos(List<VideoDownloadTaskInfo> videoDownloadTaskInfos) {
		this.videoDownloadTaskInfos = videoDownloadTaskInfos;
	}

	/**
	 * An empty list counts as completed.
	 */
	public boolean isCompleted(){
		for (VideoDownloadTaskInfo videoDownloadTaskInfo : videoDownloadTaskInfos) {
			if (!videoDownloadTaskInfo.isCompleted()) {
				return false;
			}
		}
		return true;
	}

	public long getTotalSize(){
		if(videoDownloadTaskInfos == null || videoDownloadTaskInfos.size() == 0){
			return 0;
		}

		long totalSize = 0;
		int validVideoDownloadTaskInfoCount = 0;
		for (VideoDownloadTaskInfo videoDownloadTaskInfo : videoDownloadTaskInfos) {
			if(videoDownloadTaskInfo.getTotalSize() != 0) {
				totalSize += videoDownloadTaskInfo.getTotalSize();
				validVideoDownloadTaskInfoCount ++;
			}
		}
		if(validVideoDownloadTaskInfoCount == 0){
			return 0;
		} else {
			// Episodes whose total size is still 0 are given the average of the known ones. For
			// example, known sizes 100 and 300 among four episodes give 400 / 2 * 4 = 800. The
			// division runs first, so the average is truncated.
			return totalSize / validVideoDownloadTaskInfoCount * videoDownloadTaskInfos.size();
		}
	}

	/**
	 * Unlike getTotalSize, this sums every episode directly, including those whose total is still
	 * unknown.
	 */
	public long getDownloadedSize(){
		if(videoDownloadTaskInfos == null || videoDownloadTaskInfos.size() == 0){
			return 0;
		}

		long downloadedSize = 0;
		for (VideoDownloadTaskInfo videoDownloadTaskInfo : videoDownloadTaskInfos) {
			downloadedSize += videoDownloadTaskInfo.getDownloadedSize();
		}
		return downloadedSize;
	}
}
