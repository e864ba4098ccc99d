/*
 * Helpers for downloaded files. They map a MIME type to an integer type code, and that code to an
 * icon resource or a Chinese display name. They also choose and create the download folder, format
 * sizes, pull names and extensions out of URLs, open a file in another app, delete files and ask
 * the media scanner to index a file. The type codes link getFileTypeByMime, getFileTypeIcon and
 * getFileTypeName, so a new type needs a case in all three. getDownloadDir caches its path in a
 * static field after the first call.
 */
package com.pelnotix.browser.util.file;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.util.LogUtils;

import java.io.File;
import java.math.BigDecimal;

public class FileUtil {
    private static final String tag = FileUtil.class.getSimpleName();

    // 文件类型: 0 未知, 2 程序, 3 图片, 4 视频, 5 音频, 6 文本, 7 压缩, 8 字体
    public static int getFileTypeIcon(int fileType) {
        // Codes with no case here, including 0, get the generic icon.
        switch (fileType) {
            case 3:
                return R.mipmap.file_type_image_icon;
            case 4:
                return R.mipmap.file_type_video_icon;
            case 5:
                return R.mipmap.file_type_audio_icon;
            case 7:
                return R.mipmap.file_type_zip_icon;
            case 6:
                return R.mipmap.file_type_text_icon;
            case 8:
                return R.mipmap.file_type_font_icon;
            case 2:
                return R.mipmap.file_type_apk_icon;
            default:
                return R.mipmap.file_type_others_icon;
        }
    }

    // 根据mime判断下载文件类型
    public static int getFileTypeByMime(String mimetype) {
        // Prefix checks come before exact application types. For example, "text/html" gives 6,
        // "application/zip" gives 7, and "application/pdf" stays 0, as do null and empty input.
        int type = 0;
        if (!TextUtils.isEmpty(mimetype)) {
            if (mimetype.startsWith("image")) {
                type = 3;
            } else if (mimetype.startsWith("video")) {
                type = 4;
            } else if (mimetype.startsWith("audio")) {
                type = 5;
            } else if (mimetype.startsWith("text")) {
                type = 6;
            } else if (mimetype.equals("application/x-font")) {
                type = 8;
            }else if (mimetype.equals("application/zip")
                    || mimetype.equals("application/rar")) {
                type = 7;
            } else if (mimetype.equals("application/vnd.android.package-archive")) {
                type = 2;
            }
        }
        return type;
    }

    /**
     * Null until getDownloadDir first runs, then shared by all callers for the life of the
     * process.
     */
    static private String cachedDownloadDir = null;
    /**
     * 创建文档下载文件夹
     *
     * @return 文档下载文件夹路径
     */
    public static String getDownloadDir() {
        String savePath = "";
        // 文档下载文件夹为空 新建文档下载文件夹
        if (!TextUtils.isEmpty(cachedDownloadDir)) {
            savePath = cachedDownloadDir;
        } else {
            // Falls back to the external cache directory, or the internal one when there is none,
            // when external storage isn't mounted.
            String baseFileDir = getStorageRoot() + "/StarFish";
            // With storage mounted at /storage/emulated/0, this gives
            // /storage/emulated/0/StarFish/down_files.
            File path = new File(baseFileDir, "down_files");
            try {
                // mkdirs reports failure by returning false, not by throwing, so the path is still
                // returned and cached; only thrown errors reach the catch, where they are just
                // logged.
                if (!path.exists()) {
                    path.mkdirs();
                }
            } catch (Throwable e) {
                LogUtils.logInfo(tag, "create dir exception");
            }

            savePath = path.getAbsolutePath();
            cachedDownloadDir = savePath;
        }
        return savePath;
    }

    public static String formatFileSize(long size) {
        String result = "";
        // Negative sizes give "未知".
        if (size < 0) {
            return "未知";
        }

        // Thresholds are powers of 1024, checked from largest to smallest.
        double G = size / (1024 * 1024 * 1024.0);
        if (G >= 1) { //GB
            // The value is rounded half-up to two places, so 1536 bytes gives "1.50K". Sizes under
            // 1024 come back as a bare number, such as "5".
            result = new BigDecimal(G).setScale(2, BigDecimal.ROUND_HALF_UP) + "G";
            return result;
        }

        double M = size / (1024 * 1024.0);
        if (M >= 1) { //MB
            result = new BigDecimal(M).setScale(2, BigDecimal.ROUND_HALF_UP) + "M";
            return result;
        }

        double K = size / 1024.0;
        if (K >= 1) { //KB
            result = new BigDecimal(K).setScale(2, BigDecimal.ROUND_HALF_UP) + "K";
            return result;
        }

        result = result + size;
        return result;
    }

    public static String formatSizeRatio(long currentBytes, long totalBytes) {
        String result = "";
        // A zero or negative total gives an empty string, which also avoids dividing by zero.
        if (totalBytes <= 0) {
            return result;
        }
        // The progress is expressed in thousandths; for example, 250 of 1000 bytes gives 250,
        // returned as "250".
        long size = currentBytes * 1000l / totalBytes;
        result = result + size;
        double M = size / (1024 * 1024.0);
        if (M >= 1) { //MB
            result = new BigDecimal(M).setScale(2, BigDecimal.ROUND_HALF_UP) + "MB";
            return result;
        }

        double K = size / 1024.0;
        if (K >= 1) { //KB
            result = new BigDecimal(K).setScale(2, BigDecimal.ROUND_HALF_UP) + "KB";
            return result;
        }

        return result;
    }

    public static String addNumberSuffix(String fileName, int suffix) {
        // Inserts the number before the last dot: "a.tar.gz" with 2 gives "a.tar(2).gz". Names
        // without a dot, or a suffix of 0 or less, come back unchanged.
        if (!TextUtils.isEmpty(fileName) && fileName.contains(".") && suffix > 0) {
            int lastDot = fileName.lastIndexOf(".");
            String leftName = fileName.substring(0, lastDot);
            leftName = leftName + "(" + suffix + ")";
            fileName = leftName + fileName.substring(lastDot);
        }
        return fileName;
    }

    public static void openFile(String filePath, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is required because the activity is started from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(StarApplication.getInstance(), "com.pelnotix.browser.fileProvider", file);
            intent.setDataAndType(contentUri, mimeType);
        } else {
            intent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        // If no installed app handles the MIME type, startActivity throws
        // ActivityNotFoundException, which reaches the caller.
        StarApplication.getInstance().startActivity(intent);
    }

    // 获取下载文件类型的名称
    public static String getFileTypeName(int fileType) {
        // Codes without a case keep this default.
        String name = "未知文件类型";
        switch (fileType) {
            case 3:
                name = "图片文件";
                break;
            case 4:
                name = "视频文件";
                break;
            case 5:
                name = "音频文件";
                break;
            case 7:
                name = "压缩文件";
                break;
            case 6:
                name = "文本文件";
                break;
            case 8:
                name = "字体文件";
                break;
            case 2:
                name = "程序软件";
                break;
        }
        return name;
    }

    /**
     * 获取文件后缀名 若web请求或者其他方式返回的url 文件后有携带其他参数 需要截取 否则会打不开
     *
     * @param url 文件的url
     * @return 返回文件后缀名
     */
    public static String getFileExtension(String url) {
        if (!TextUtils.isEmpty(url)) {
            String fileName = getFileNameFromUrl(url);
            if (!fileName.isEmpty()) {
                int position = fileName.lastIndexOf(".");
                if (position >= 0) {
                    String returnExtension = fileName.substring(position + 1);
                    position = returnExtension.indexOf("&");
                    if (position >= 0) {
                        returnExtension = returnExtension.substring(0, position);
                    }
                    return returnExtension;
                }
            }
        }
        return "";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static String getStorageRoot() {
        File externalCacheDir = StarApplication.getInstance().getExternalCacheDir();
        if (!isExternalStorageMounted()) {
            // Unmounted shared storage usually gives no external cache dir either.
            return (externalCacheDir != null ? externalCacheDir : StarApplication.getInstance().getCacheDir()).getAbsolutePath();
        }
        // When mounted, the shared storage root is used, not an app-specific folder.
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * 获取文件名字
     *
     * @param url 文件的url
     * @return 返回文件名字
     */
    public static String getFileNameFromUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Using > 0 keeps a leading "#" or "?" from cutting the whole string. For example,
            // "a/b.mp4?x=1#top" becomes "a/b.mp4?x=1", then "a/b.mp4", then "b.mp4".
            int position = url.lastIndexOf("#");
            if (position > 0) {
                url = url.substring(0, position);
            }
            position = url.lastIndexOf("?");
            if (position > 0) {
                url = url.substring(0, position);
            }
            // File.separator is "/" on Android, matching URL path separators.
            position = url.lastIndexOf(File.separator);
            if (position >= 0) {
                url = url.substring(position + 1);
            }
        }
        // Null or empty input is returned as given.
        return url;
    }

    /**
     * 删除指定目录下的文件
     */
    public static void deleteFiles(String path) {
        // A file path deletes that file. A directory path deletes only its direct child files,
        // leaving subdirectories and the directory itself in place.
        File file = new File(path);
        if (file.exists()) {
            if (file.isFile()) {
                // 判断是否是文件
                file.delete();
            } else {
                // 否则如果它是一个目录
                File[] files = file.listFiles();
                // 声明目录下所有的文件 files[];
                for (File file1 : files) {
                    if (file1.isFile()) {
                        file1.delete();
                    }
                }
            }
        }
    }

    /**
     * 文件扫描机制
     * @param filePath 文件的路径
     */
    public static void scanMediaFile(String filePath){

        Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setData(uri);
        StarApplication.getInstance().sendBroadcast(intent);

    }

}
