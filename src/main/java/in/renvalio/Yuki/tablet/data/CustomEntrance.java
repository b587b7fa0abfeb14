/*
 * Serializable holder for one Category array, reached only through its getter and setter; the
 * array is returned as stored and may be null.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class CustomEntrance implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Category[] custom_entrances;

	public Category[] getCustom_entrances() {
		return custom_entrances;
	}

	public void setCustom_entrances(Category[] custom_entrances) {
		this.custom_entrances = custom_entrances;
	}

	
	
}
