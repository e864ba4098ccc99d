/*
 * The adapter keeps its own copy of the tasks, filled by setTasks; lookups by row or by stored id
 * read that copy, and removeTask drops a task without refreshing the list. getView binds each
 * recycled row from scratch, undoing the visibility and icon changes a previous task may have
 * made, then styles it by downType. Finished APK, image and video rows pass their icon to the
 * shared IconLoader. It decodes on a background thread and posts the drawable back only if the row
 * view still carries the same key.
 */
package com.pelnotix.browser.activity.childs.down;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.util.AppPackageHelper;
import com.pelnotix.browser.util.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the download list: file name, type icon, progress, sizes and state (downType 1 queued,
 * 2 downloading, 3 paused, 4 error, 5 done), styled the way DownloadActivity.updateItem restyles
 * a row later.
 */
public class DownloadListAdapter extends BaseAdapter {
    /**
     * Changed only through setTasks and removeTask; getTask hands out elements, never the list.
     */
    private final List<DownloadTask> tasks = new ArrayList<>();
    /**
     * One loader per adapter, so its cache lives as long as the adapter.
     */
    private final IconLoader iconLoader = new IconLoader();

    /**
     * Replaces the rows with a copy of the list; null empties it.
     */
    public void setTasks(List<DownloadTask> list) {
        tasks.clear();
        if (list != null) {
            tasks.addAll(list);
        }
        notifyDataSetChanged();
    }

    public DownloadTask getTask(int position) {
        // Out-of-range positions give null rather than an exception, which getItem passes on.
        if (position < 0 || position >= tasks.size()) {
            return null;
        }
        return tasks.get(position);
    }

    /**
     * Row index of the task with this stored id, or -1.
     */
    public int findPositionById(int id) {
        // Linear scan; with duplicate ids the first row wins.
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public DownloadTask findTaskById(int id) {
        int position = findPositionById(id);
        return position >= 0 ? tasks.get(position) : null;
    }

    public void removeTask(DownloadTask task) {
        // DownloadTask does not override equals, so only this very object is removed; the caller
        // has to call notifyDataSetChanged for the row to disappear.
        tasks.remove(task);
    }

    public IconLoader getIconLoader() {
        return iconLoader;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return getTask(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike getTask, an out-of-range position throws here.
        return tasks.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download_task, parent, false);
        }
        DownloadTask task = tasks.get(position);

        TextView name = convertView.findViewById(R.id.tv_file_name);
        ImageView icon = convertView.findViewById(R.id.tv_file_type_icon);
        ProgressBar percent = convertView.findViewById(R.id.download_progress);
        TextView status = convertView.findViewById(R.id.tv_file_downing_status);
        TextView downSize = convertView.findViewById(R.id.tv_file_down_size);
        TextView totalSize = convertView.findViewById(R.id.tv_file_total_size);
        TextView action = convertView.findViewById(R.id.tv_action_button);

        // The shown name carries the number suffix, and the same name builds the path used for the
        // finished file's icon.
        String localName = FileUtil.addNumberSuffix(task.getFileName(), task.getFileNameNo());
        name.setText(localName);
        // A length of 0 or less means the total size is unknown.
        totalSize.setText(task.getContentLength() > 0 ? FileUtil.formatFileSize(task.getContentLength()) : "未知");
        downSize.setText(FileUtil.formatFileSize(task.getDownLength()) + "/");

        // Multiplying before dividing, in long, keeps the integer percent right: 3,000,000 of
        // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. An unknown length shows 0.
        int downPercent = task.getContentLength() > 0
                ? (int) (task.getDownLength() * 100 / task.getContentLength()) : 0;

        // A recycled view may have come from a finished row, which hid these three views.
        downSize.setVisibility(View.VISIBLE);
        action.setVisibility(View.VISIBLE);
        percent.setVisibility(View.VISIBLE);
        // Clearing the tag makes an icon still loading for this view's previous task fail its key
        // check instead of landing on this row.
        icon.setTag(null);
        icon.setImageResource(FileUtil.getFileTypeIcon(task.getFileType()));

        switch (task.getDownType()) {
            case 2:
                action.setBackgroundResource(R.mipmap.down_button_start_bg);
                // Downloading rows fill the primary progress and clear the secondary one; the
                // paused look does the reverse, so the two states use different bars of the same
                // ProgressBar.
                percent.setProgress(downPercent);
                percent.setSecondaryProgress(0);
                status.setText("0KB/s");
                break;
            case 5:
                downSize.setVisibility(View.GONE);
                action.setVisibility(View.GONE);
                percent.setVisibility(View.GONE);
                status.setText("完成");
                // The file's full path: its directory plus the suffixed name.
                String path = task.getFilePath() + "/" + localName;
                // Types other than 2, 3 and 4 keep the type icon set above.
                if (task.getFileType() == 2) {
                    iconLoader.loadIcon(icon, path, task.getIconKey(), 2, R.mipmap.down_file_type_android_icon);
                } else if (task.getFileType() == 3) {
                    iconLoader.loadIcon(icon, path, task.getIconKey(), 3, R.mipmap.file_type_image_icon);
                } else if (task.getFileType() == 4) {
                    iconLoader.loadIcon(icon, path, task.getIconKey(), 4, R.mipmap.file_type_video_icon);
                }
                break;
            default:
                // Error (4), queued (1) and paused rows share the paused look.
                action.setBackgroundResource(R.mipmap.down_button_pause_bg);
                percent.setProgress(0);
                percent.setSecondaryProgress(downPercent);
                // 4 shows the network-error text, 1 the waiting text, and any other value, 3
                // included, the paused text.
                status.setText(task.getDownType() == 4 ? "网络错误" : task.getDownType() == 1 ? "等待下载" : "暂停");
                break;
        }
        return convertView;
    }

    /**
     * Loads the icon of a finished file off the main thread: an APK's app icon (type 2), an image's
     * thumbnail (3) or a video's frame (4). Results are cached by key; the view shows defaultRes
     * until its icon is ready, and a recycled view keeps the icon of its newest request.
     */
    public static class IconLoader {
        /**
         * Holds up to 32 drawables, each counting as one entry whatever its size; the least
         * recently used one is evicted first.
         */
        private final LruCache<String, Drawable> cache = new LruCache<>(32);
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public void loadIcon(final ImageView imageView, final String path, final String key, final int fileType, int defaultRes) {
            Drawable cached = cache.get(key);
            // Tagged before the cache check, so the newest request owns the view even when it is
            // served from the cache.
            imageView.setTag(key);
            if (cached != null) {
                imageView.setImageDrawable(cached);
                return;
            }
            imageView.setImageResource(defaultRes);
            // A missing file leaves the default icon and caches nothing, so a later bind tries
            // again.
            if (!new File(path).exists()) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Drawable drawable = decode(imageView, path, fileType);
                    if (drawable == null) {
                        return;
                    }
                    // Cached even if the view has moved on, so the next bind of this key is served
                    // at once.
                    cache.put(key, drawable);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The view may have been rebound to another task while this one
                            // decoded; the tag check keeps the old icon off it.
                            if (key.equals(imageView.getTag())) {
                                imageView.setImageDrawable(drawable);
                            }
                        }
                    });
                }
            }, "download-icon").start();
        }

        /**
         * Catching Throwable means any failure, out-of-memory included, yields null and only
         * leaves the default icon.
         */
        private static Drawable decode(ImageView imageView, String path, int fileType) {
            Bitmap bitmap = null;
            try {
                if (fileType == 2) {
                    DownloadRecord record = AppPackageHelper.getInstance().getApkInfoWithIcon(path);
                    // The APK's icon comes straight from the record; a null record throws and is
                    // caught below as a failure.
                    return record.icon;
                } else if (fileType == 3) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int sample = 1;
                    // Doubles the sample while halving still leaves both sides at least 96 px:
                    // 1000 × 800 ends at 8, a 125 × 100 bitmap, because at 16 the width would drop
                    // to 62.
                    while (options.outWidth / (sample * 2) >= 96 && options.outHeight / (sample * 2) >= 96) {
                        sample *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sample;
                    bitmap = BitmapFactory.decodeFile(path, options);
                } else if (fileType == 4) {
                    // MICRO_KIND asks for the smallest kind of video thumbnail.
                    bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                }
            } catch (Throwable e) {
                return null;
            }
            // Built with the view's resources so the bitmap is given the screen's density.
            return bitmap == null ? null : new BitmapDrawable(imageView.getResources(), bitmap);
        }
    }
}
