/*
 * Builds the root folders for video files and for download info, each ending in a slash, and
 * formats byte counts as megabytes.
 */
package in.renvalio.Yuki.tablet.download;

import android.util.Log;

import in.renvalio.Yuki.tablet.data.DataReader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

public class VideoDownloadUtils {
    public static String getBasePath() {
        String basePath = DataReader.getInstance().getDownloadRoot() + "/PuddingAnime";
        // The trailing slash lets callers append an episode path directly, e.g. the base path
        // followed by 12-3.
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }
        Log.i("light", "VideoDownloadUtils basePath: " + basePath);
        return basePath;
    }

    public static String getDownloadInfoPath() {
        // Uses StorageUtils.SDCARD_ROOT rather than the download root used by getBasePath, so
        // video files and task JSON can sit on different storage.
        String basePath = StorageUtils.SDCARD_ROOT + "/PuddingAnime";
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }
        Log.i("light", "VideoDownloadUtils basePath: " + basePath);
        return basePath;
    }

    public static String getReadableSize(long totalSize){
            DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)); // a point that Double.valueOf reads
            // Rounds to two decimals, then prints the Double, e.g. 1572864 bytes gives 1.5MB and
            // 2097152 bytes gives 2.0MB.
            return Double.valueOf(twoDForm.format(totalSize / (double) (1024 * 1024))) + "MB";
    }
}
