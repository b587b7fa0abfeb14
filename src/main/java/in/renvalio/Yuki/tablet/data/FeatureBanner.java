/*
 * Serializable holder for one FeatureBannerItem array, read and replaced only through its getter
 * and setter; the array may be null.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class FeatureBanner implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private FeatureBannerItem[] featured_banner;

	public FeatureBannerItem[] getFeatured_banner() {
		return featured_banner;
	}

	public void setFeatured_banner(FeatureBannerItem[] featured_banner) {
		this.featured_banner = featured_banner;
	}
	
}
