/*
 * Describes one episode's video: its episode number and id, a URL, a source code from the SOURCE_
 * constants with display wording, and the qualities it can be downloaded in. compareTo orders
 * videos by episode number, so sorting a list of them puts the episodes in ascending order.
 */
package in.renvalio.Yuki.tablet.data;

import android.content.ContentValues;

public class Video extends Entity implements Comparable{

    private static final long serialVersionUID = 1L;

    /**
     * The source codes run from 201 to 211 with 209 skipped, and the source field holds one of
     * them.
     */
    public static final int SOURCE_YOUKU = 201;

    public static final int SOURCE_TUDOU = 202;

    public static final int SOURCE_LETV = 203;

    public static final  int SOURCE_QIYI = 204;

    public static final int SOURCE_SOHU = 205;

    public static final int SOURCE_QQ = 206;

    public static final int SOURCE_PPTV = 207;

    public static final int SOURCE_FUNSHION = 208;
    
    public static final int SOURCE_PPS = 210;
    
    public static final int SOURCE_XUNLEI = 211;
	
	private Integer epNumber;
	private String epId;
	private String url;
	private int source;
	private String sourceWording;
	private VideoQuality[] downloadableQualities;

	
	
	public Integer getEpNumber() {
		return epNumber;
	}

	public void setEpNumber(Integer epNumber) {
		this.epNumber = epNumber;
	}

	public VideoQuality[] getDownloadableQualities() {
		return downloadableQualities;
	}

	public void setDownloadableQualities(
			VideoQuality[] downloadableQualities) {
		this.downloadableQualities = downloadableQualities;
	}

	/**
	 * Neither content-values method maps any field to a column; both return null.
	 */
	@Override
	public ContentValues toContentValues() {
		return null;
	}

	@Override
	public ContentValues toUpdateContentValues() {
		return null;
	}

    /**
     * Subtracts the episode numbers, so the sign of the result gives the order: episode 3 against
     * episode 5 gives -2, and episode 3 sorts first. The argument must be a Video, and both
     * epNumber values must be set, because unboxing a null Integer throws.
     */
    @Override
    public int compareTo(Object another) {
        return this.getEpNumber() - ((Video) another).getEpNumber();
    }

	public String getEpId() {
		return epId;
	}

	public int getSource() {
		return source;
	}

	public String getSourceWording() {
		return sourceWording;
	}

	public String getUrl() {
		return url;
	}

	public void setEpId(String epId) {
		this.epId = epId;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public void setSourceWording(String sourceWording) {
		this.sourceWording = sourceWording;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
