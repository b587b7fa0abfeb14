package in.renvalio.peterson.misc;

import android.text.TextUtils;

public class StringUtil {

    /**
     * Joins the pieces with glue: {"a", "b"} and " / " give "a / b". A null array gives "".
     */
    public static String implode(String[] pieces, String glue) {
        return pieces == null ? "" : TextUtils.join(glue, pieces);
    }
}
