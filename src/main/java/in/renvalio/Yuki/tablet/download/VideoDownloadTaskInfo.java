/*
 * Holds the saved state of one episode download: the identity fields used for paths and IDs, the
 * play info and section count from the API, the per-section download records, and flags for
 * completion and pause. VideoDownloadTask changes it and writes it as JSON, and the size getters
 * work out episode totals from the section records.
 */
package in.renvalio.Yuki.tablet.download;

import in.renvalio.Yuki.tablet.data.VideoPlayInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tv.renvalio.hhdownloadmanager.data.HHDownloadTaskInfo;

public class VideoDownloadTaskInfo implements Serializable {
    private static final long serialVersionUID = 2L;

    private String animeId;
    private String animeName;
    private String videoId;
    private String animeImageUrl;
    private Integer epNumber;
    private Integer qualityType;
    private String basePath;
    private String sourceDescription;

    /**
     * Filled by progress events in the order sections first report, so its size can be smaller
     * than sectionCount.
     */
    private List<HHDownloadTaskInfo> sectionTaskInfos = new LinkedList<HHDownloadTaskInfo>();
    private VideoPlayInfo videoPlayInfo;
    /**
     * Set from the length of the API's section array; it is 0 until then, and JavaScriptHandler
     * ignores parse results while it is 0.
     */
    private Integer sectionCount = 0;

    private boolean completed;
    private boolean paused;

    /**
     * Public and changed directly by VideoDownloadTask; it indexes the play info's sections array.
     */
    public Integer currentDownloadingSection = 0;

    public VideoDownloadTaskInfo() {
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Episode folder name made as animeId-epNumber, e.g. 12-3; it is also the prefix of each
     * section download ID.
     */
    public String getPath() {
        return getAnimeId() + "-" + getEpNumber();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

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

    public VideoPlayInfo getVideoPlayInfo() {
        return videoPlayInfo;
    }

    public void setVideoPlayInfo(VideoPlayInfo videoPlayInfo) {
        this.videoPlayInfo = videoPlayInfo;
    }

    public Integer getEpNumber() {
        return epNumber;
    }

    public void setEpNumber(Integer epNumber) {
        this.epNumber = epNumber;
    }

    /**
     * Estimates the episode size as the average recorded section size times sectionCount, using
     * long division; e.g. records of 100 and 201 bytes with sectionCount 4 give 301/2 = 150, then
     * 150 × 4 = 600. With no records it returns 0.
     */
    public long getTotalSize() {
        if (sectionTaskInfos != null && sectionTaskInfos.size() != 0 &&
                sectionCount != null) {
            long totalEpSize = 0;
            for (HHDownloadTaskInfo sectionTaskInfo : sectionTaskInfos) {
                totalEpSize += sectionTaskInfo.getTotalSize();
            }
            return totalEpSize / sectionTaskInfos.size() * sectionCount;
        } else {
            return 0;
        }
    }

    /**
     * Adds getDownloadSize and getPreviousFileSize for each record, e.g. 40 and 60 count as 100
     * for that section; with no records it returns 0.
     */
    public long getDownloadedSize() {
        if (sectionTaskInfos != null && sectionTaskInfos.size() != 0) {
            long downloadedEpSize = 0;
            for (HHDownloadTaskInfo sectionTaskInfo : sectionTaskInfos) {
                downloadedEpSize += sectionTaskInfo.getDownloadSize() + sectionTaskInfo.getPreviousFileSize();
            }
            return downloadedEpSize;
        } else {
            return 0;
        }
    }

    public List<HHDownloadTaskInfo> getSectionTaskInfos() {
        return sectionTaskInfos;
    }

    public void setSectionTaskInfos(List<HHDownloadTaskInfo> sectionTaskInfos) {
        this.sectionTaskInfos = sectionTaskInfos;
    }

    public Integer getSectionCount() {
        return sectionCount;
    }

    public void setSectionCount(Integer sectionCount) {
        this.sectionCount = sectionCount;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public Integer getQualityType() {
        return qualityType;
    }

    public void setQualityType(Integer qualityType) {
        this.qualityType = qualityType;
    }

    public String getAnimeImageUrl() {
        return animeImageUrl;
    }

    public void setAnimeImageUrl(String animeImageUrl) {
        this.animeImageUrl = animeImageUrl;
    }

    public String getSourceDescription() {
        return sourceDescription;
    }

    public void setSourceDescription(String sourceDescription) {
        this.sourceDescription = sourceDescription;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof VideoDownloadTaskInfo)) return false;
        VideoDownloadTaskInfo downloadTaskInfo = (VideoDownloadTaskInfo) object;
        // Equality depends only on videoId.
        return downloadTaskInfo.getVideoId().equals(getVideoId());
    }

    public List<String> getFilePathList() {
        if (sectionTaskInfos != null && sectionTaskInfos.size() != 0) {
            List<String> filePathList = new ArrayList<String>();
            for (HHDownloadTaskInfo sectionTaskInfo : sectionTaskInfos) {
                filePathList.add("file://" + sectionTaskInfo.getPath() + "/" + sectionTaskInfo.getFilename());
            }
            return filePathList;
        }
        return null;
    }
}
