/*
 * Static storage queries: whether external storage is mounted, and how many bytes of the data
 * directory's filesystem are free for apps.
 */
package app.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public abstract class StorageUtils {

        // получение информации о свободном пространстве

        public static boolean isExternalStorageMounted() {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state);
        }

        public static long getAvailableInternalBytes() {
            File path = Environment.getDataDirectory();
            return getAvailableBytes(path);
        }

        private static long getAvailableBytes(File path) {

            StatFs stat = new StatFs(path.getPath());
            // Bytes come from available blocks times block size, both long so large volumes don't
            // overflow int; for example 1,000 blocks of 4,096 bytes give 4,096,000.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        }
}
