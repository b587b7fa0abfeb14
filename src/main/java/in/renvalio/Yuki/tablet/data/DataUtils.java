/*
 * Nullable Integer and Boolean conversion: null stays null, 0 is false, any other int true; true
 * and false become 1 and 0.
 */
package in.renvalio.Yuki.tablet.data;

public final class DataUtils {
	
	public static Boolean toBoolean(Integer x) {
		return (x == null) ? null : (x == 0) ? false : true;
	}
	
	public static Integer toInt(Boolean x) {
		return (x == null) ? null : (x) ? 1 : 0;
	}

}
