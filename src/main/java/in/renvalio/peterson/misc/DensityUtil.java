package in.renvalio.peterson.misc;

import android.content.Context;

public class DensityUtil {

    /**
     * Rounds to the nearest pixel: 10dp at density 2 gives 20.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
