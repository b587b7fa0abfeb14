package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * A user's settings on the server. The app only checks that one came back.
 */
public class UserConfig implements Serializable {

	private static final long serialVersionUID = 1L;

}
