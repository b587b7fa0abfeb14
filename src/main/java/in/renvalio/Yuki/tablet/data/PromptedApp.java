/*
 * Serializable holder for one PromptedAppItem array, exposed by a getter and setter and returned
 * as stored, possibly null.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class PromptedApp implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private PromptedAppItem[] promoted_apps;

	public PromptedAppItem[] getPromoted_apps() {
		return promoted_apps;
	}

	public void setPromoted_apps(PromptedAppItem[] promoted_apps) {
		this.promoted_apps = promoted_apps;
	}
	
}
