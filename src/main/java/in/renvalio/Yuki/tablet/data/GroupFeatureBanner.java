/*
 * Same shape as FeatureBanner, holding its FeatureBannerItem array in a separately named field;
 * the array is returned as stored and may be null.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class GroupFeatureBanner implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private FeatureBannerItem[] group_featured_banner;

	public FeatureBannerItem[] getGroup_featured_banner() {
		return group_featured_banner;
	}

	public void setGroup_featured_banner(FeatureBannerItem[] group_featured_banner) {
		this.group_featured_banner = group_featured_banner;
	}

	
}
