/*
 * Reports the total and free bytes of the external storage volume and of the data partition
 * through StatFs, and formats byte counts as B, KB, MB or GB strings. Both queries multiply block
 * counts by the block size.
 */
package com.pelnotix.browser.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {
    public static class StorageInfo {
        public long totalBytes;
        public long availableBytes;
    };

    public static StorageInfo getExternalStorageInfo() {
        // External info is returned only for removable, mounted storage. Otherwise, or when StatFs
        // rejects the path, the result is null.
        if (Environment.isExternalStorageRemovable() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();
            try {
                StatFs statFs = new StatFs(file.getPath());
                long blockCount = statFs.getBlockCount();
                long blockSize = statFs.getBlockSize();
                long availableBlocks = statFs.getAvailableBlocks();

                StorageInfo storageInfo = new StorageInfo();
                // The counts are held in longs, so the product does not overflow int on volumes
                // larger than 2 GB.
                storageInfo.totalBytes = blockCount * blockSize;
                storageInfo.availableBytes = availableBlocks * blockSize;
                return storageInfo;
            } catch (IllegalArgumentException e) {}
        }

        return null;
    }

    public static StorageInfo getInternalStorageInfo(Context context) {
        // Measures the partition holding app data. Unlike the external query, this one never
        // returns null.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();
        long availableBlocks = statFs.getAvailableBlocks();

        StorageInfo storageInfo = new StorageInfo();
        storageInfo.totalBytes = blockCount * blockSize;
        storageInfo.availableBytes = availableBlocks * blockSize;
        return storageInfo;
    }

    public static String formatSize(long sizeBytes) {
        final long KB = 1024;
        final long MB = KB*1024;
        final long GB = MB*1024;

        if(sizeBytes >= GB) {
            // GB always keeps one decimal; for example, 1.5 × 2^30 bytes gives "1.5 GB".
            return String.format("%.1f GB", (float) sizeBytes/GB );
        } else if(sizeBytes >= MB) {
            float v = (float) sizeBytes/MB;
            // Values above 100 drop the decimal: 150.4 MB gives "150 MB" and 12.34 MB gives "12.3
            // MB". The decimal separator follows the default locale.
            return String.format(v > 100 ? "%.0f MB" : "%.1f MB", v);
        } else if (sizeBytes >= KB) {
            float v = (float) sizeBytes/KB;
            return String.format(v > 100 ? "%.0f KB" : "%.1f KB", v);
        } else {
            return String.format("%d B", sizeBytes);
        }
    }
}
