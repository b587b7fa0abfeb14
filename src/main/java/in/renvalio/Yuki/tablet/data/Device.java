package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * The server's record of this device. The app only caches it.
 */
public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

}
