/*
 * Static file-system helpers: making the download folder, listing extra card mounts from
 * /proc/mounts, and reading a path's total and free space; SDCARD_ROOT is read when the class
 * loads and backs the external-size pair.
 */
package tv.renvalio.hhdownloadmanager.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

public class StorageUtils {
    // Root of the primary external storage
    public static String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static void mkdir(String path) throws IOException {
        File dir = new File(path);
        // An existing folder passes; a plain file at that path fails both checks and throws, which
        // download turns into an I/O error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + path);
        }
    }

    /**
     * Mount points of other storage cards: card file systems mounted directly under /storage or
     * /mnt, other than the one holding SDCARD_ROOT.
     */
    public static HashSet<String> getExternalMounts() {
        HashSet<String> mounts = new HashSet<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A mounts line splits into device, mount point and type: "/dev/x /storage/card1
                // vfat rw 0 0" keeps "/storage/card1".
                String[] parts = line.split(" ");
                if (parts.length > 2 && parts[1].matches("/(storage|mnt)/[^/]+")
                        && parts[2].matches("vfat|exfat|sdcardfs|fuse.*")
                        && !(SDCARD_ROOT + "/").startsWith(parts[1] + "/")) {
                    mounts.add(parts[1]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mounts;
    }

    public static boolean isFilePathAvailable(String path) {
        File dir = new File(path);
        return dir.isDirectory() && dir.canWrite();
    }

    public static long getTotalMemorySize(String path) {
        return new File(path).getTotalSpace();
    }

    public static long getAvailableMemorySize(String path) {
        return new File(path).getUsableSpace();
    }

    public static long getTotalExternalMemorySize() {
        return getTotalMemorySize(SDCARD_ROOT);
    }

    public static long getAvailableExternalMemorySize() {
        return getAvailableMemorySize(SDCARD_ROOT);
    }
}
