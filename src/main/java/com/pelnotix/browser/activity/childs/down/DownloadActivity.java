/*
 * Runs the downloads page inside a StarBasBaseActivity host. onCreate fills the list from tasks
 * stored in DownloadDao, shows used and free storage, and registers itself as DownloadManager's
 * listener. Manager callbacks map a task id to its adapter row and set a state code on the task
 * before redrawing that row if it is visible. The codes are 2 after a start, 3 after a manual
 * pause, 4 after any other failure, and 5 once all bytes have arrived. A tap opens a finished file
 * or switches a download between stopped and started, saving the new state. The clean-all button
 * and a long press delete tasks, their files and their rows.
 */
package com.pelnotix.browser.activity.childs.down;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.base.StarBasProxyActivity;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.download.db.DownloadDao;
import com.pelnotix.browser.download.DownloadInfo;
import com.pelnotix.browser.download.DownloadListener2;
import com.pelnotix.browser.download.DownloadManager;
import com.pelnotix.browser.download.DownloadRequest;
import com.pelnotix.browser.util.AppPackageHelper;
import com.pelnotix.browser.util.LogUtils;
import com.pelnotix.browser.util.StorageUtil;
import com.pelnotix.browser.util.ToastUtil;
import com.pelnotix.browser.util.file.FileUtil;
import com.pelnotix.browser.util.ui.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends StarBasProxyActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DownloadListener2 {

    private ListView listView;
    /**
     * Holds the DownloadTask rows and is searched by task id in every download callback.
     */
    private DownloadListAdapter adapter;

    public DownloadActivity(StarBasBaseActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout has to be set before the findViewById calls below, since those lookups search
        // the host's window.
        setContentLayout(R.layout.activity_down_load);

        StatusBarUtil.setStatusBarColor(hostActivity, Color.WHITE, true);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("下载");
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_clean_all).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.xListView);
        initList();
        // setListener replaces any earlier listener; onDestroy sets it back to null.
        DownloadManager.getInstance().setListener(this);


        // When external storage info exists, its figures are added to the internal ones; otherwise
        // only internal storage is counted.
        StorageUtil.StorageInfo externalStorageInfo = StorageUtil.getExternalStorageInfo();
        StorageUtil.StorageInfo internalStorageInfo = StorageUtil.getInternalStorageInfo(hostActivity);
        long availableBytes = 0;
        long totalBytes = 0;
        if (externalStorageInfo != null) {
            availableBytes = externalStorageInfo.availableBytes + internalStorageInfo.availableBytes;
            totalBytes = externalStorageInfo.totalBytes + internalStorageInfo.totalBytes;
        } else {
            availableBytes = internalStorageInfo.availableBytes;
            totalBytes = internalStorageInfo.totalBytes;
        }
        // Percent used, for example 60 GB used of 64 GB gives 93. If totalBytes is 0 the division
        // yields NaN, and the int cast turns that into 0.
        double usedPercent = (double) (totalBytes - availableBytes) / totalBytes * 100;
        ProgressBar pb = (ProgressBar) findViewById(R.id.sdcard_progress);
        // The used share goes into the secondary progress; the primary progress is not set here.
        pb.setSecondaryProgress((int) usedPercent);
        //设置文本
        TextView tx = (TextView) findViewById(R.id.text_view_sdcard_num_to_total);
        tx.setText("可用：" + StorageUtil.formatSize(availableBytes) + "/共" + StorageUtil.formatSize(totalBytes));

    }

    /**
     * Listeners are set before the data loads; with no DownloadDao the list stays empty.
     */
    private void initList() {
        adapter = new DownloadListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        DownloadDao dao = DataManager.getInstance().getDownloads();
        if (dao != null) {
            // 获取下载的文件
            List<DownloadTask> list = dao.getAllDownloads();
            adapter.setTasks(list);
        }
    }

    /**
     * The reports carry running totals, and the difference between the current and previous
     * readings gives the speed over that interval. Example: length 2048 with 512 downloaded gives
     * 25 percent. Moving from 1024 to 1536 gives 512 bytes over usedTime - lastUsedTime.
     */
    @Override
    public void onProgress(int id, String url, long downloaded, long lastDownLoaded, long length, long usedTime, long lastUsedTime) {

        // 1. Calculate the progress 计算进度
        // 计算下载百分比
        int progress = (int) ((downloaded / (float) length) * 100);

        String downloadedStr = FileUtil.formatFileSize(downloaded);
        String speedStr = FileUtil.formatSizeRatio(downloaded - lastDownLoaded, usedTime - lastUsedTime);
        LogUtils.logDebug("DownloadActivity", "onProgress() downloaded=" + downloaded + "  lastDownLoaded=" + lastDownLoaded + " usedTime=" + usedTime + "  lastUsedTime=" + lastUsedTime + "  downSpeed=" + speedStr);

        // Skips the row update when no time has passed since the previous reading.
        if (usedTime - lastUsedTime > 0) {
            // 2. Update the progress.
            // 更新进度
            updateDownloadProgress(id, adapter.findPositionById(id), progress, downloadedStr, speedStr);
        }

    }

    // 只更新指定的某一行，而不是调用notifyDataSetChanged()刷新整个列表
    public void updateDownloadProgress(int id, int position, int progress, String downSize, String speed) {
        // 第一个可见的位置
        int firstVisiblePosition = this.listView.getFirstVisiblePosition();
        // 最后一个可见的位置
        int lastVisiblePosition = this.listView.getLastVisiblePosition();
        // 在看见范围内才更新，不可见的滑动后自动会调用getView方法更新
        if (position >= 0 && position >= firstVisiblePosition && position <= lastVisiblePosition) {
            // 获取指定位置view对象
            int index = position - firstVisiblePosition;
            // ListView children exist only for visible rows, so the child index is the position
            // minus the first visible one. For example, with rows 10 to 15 on screen, position 12
            // is child 2.
            View view = listView.getChildAt(index);
            // getChildAt can still return null for a position in the range; then nothing is
            // updated.
            if (view == null) {
                return;
            }
            ProgressBar percent = view.findViewById(R.id.download_progress);
            TextView downSpeed = view.findViewById(R.id.tv_file_downing_status);
            TextView fileDownSize = view.findViewById(R.id.tv_file_down_size);

            // Only the bar, the speed and the downloaded size change here; the state label, button
            // and icon are set in updateItem.
            percent.setProgress(progress);
            downSpeed.setText(speed + "/s");
            fileDownSize.setText(downSize + "/");
        }
    }

    public void updateItem(int position, DownloadTask info) {
        // 第一个可见的位置
        int firstVisiblePosition = this.listView.getFirstVisiblePosition();
        // 最后一个可见的位置
        int lastVisiblePosition = this.listView.getLastVisiblePosition();
        // 在看见范围内才更新，不可见的滑动后自动会调用getView方法更新
        if (position >= 0 && position >= firstVisiblePosition && position <= lastVisiblePosition) {
            // 获取指定位置view对象
            int index = position - firstVisiblePosition;
            // Unlike updateDownloadProgress, this redraws a row from the task's whole state:
            // button, bar, label, total size and, once finished, the icon.
            View view = listView.getChildAt(index);
            if (view == null) {
                return;
            }
            ProgressBar percent = view.findViewById(R.id.download_progress);
            TextView downSpeed = view.findViewById(R.id.tv_file_downing_status);
            TextView btnAction = view.findViewById(R.id.tv_action_button);
            TextView fileDownSize = view.findViewById(R.id.tv_file_down_size);
            TextView fileTotalSize = view.findViewById(R.id.tv_file_total_size);
            ImageView fileTypeIcon = view.findViewById(R.id.tv_file_type_icon);

            // The total size label is left as it was while the length is still unknown (0).
            if (info.getContentLength() > 0) {
                fileTotalSize.setText(FileUtil.formatFileSize(info.getContentLength()));
            }

            // Example: 3 MB of 4 MB gives 75. State 2 shows this as primary progress; states 3, 4
            // and 5 show it as secondary progress with the primary set to 0.
            int downPercent = (int) ((info.getDownLength() / (float) info.getContentLength()) * 100);

            if (info.getDownType() == 2) {
                btnAction.setBackgroundResource(R.mipmap.down_button_start_bg);
                percent.setProgress(downPercent);
                percent.setSecondaryProgress(0);
                downSpeed.setText("0KB/s");
            } else if (info.getDownType() == 3) {
                btnAction.setBackgroundResource(R.mipmap.down_button_pause_bg);
                percent.setProgress(0);
                percent.setSecondaryProgress(downPercent);
                downSpeed.setText("暂停");
            } else if (info.getDownType() == 4) {
                btnAction.setBackgroundResource(R.mipmap.down_button_pause_bg);
                percent.setProgress(0);
                percent.setSecondaryProgress(downPercent);
                downSpeed.setText("网络错误");
            } else if (info.getDownType() == 5) {
                // 隐藏操作按钮
                fileDownSize.setVisibility(View.GONE);
                btnAction.setVisibility(View.GONE);
                percent.setVisibility(View.GONE);
                // The same name and path are built in onItemClick and onItemLongClick, where the
                // file is opened and deleted.
                String localName = FileUtil.addNumberSuffix(info.getFileName(), info.getFileNameNo());
                String path = info.getFilePath() + "/" + localName;
                // File types 2, 3 and 4 load an icon through the adapter's loader from the path
                // and iconKey, with a default resource. Other types get the fixed icon FileUtil
                // gives for their type.
                if (info.getFileType() == 2) {
                    adapter.getIconLoader().loadIcon(fileTypeIcon, path, info.getIconKey(), 2, R.mipmap.down_file_type_android_icon);
                } else if (info.getFileType() == 3) {
                    adapter.getIconLoader().loadIcon(fileTypeIcon, path, info.getIconKey(), 3, R.mipmap.file_type_image_icon);
                } else if (info.getFileType() == 4) {
                    adapter.getIconLoader().loadIcon(fileTypeIcon, path, info.getIconKey(), 4, R.mipmap.file_type_video_icon);
                } else {
                    fileTypeIcon.setImageResource(FileUtil.getFileTypeIcon(info.getFileType()));
                }


                percent.setProgress(0);
                percent.setSecondaryProgress(downPercent);
                downSpeed.setText("完成");
            }
        }
    }

    @Override
    public boolean onDownPrepare(int id, String remoteFilePath, String localFilePath, String httpCookies, long totalLength) {

        return false;
    }

    @Override
    public boolean onDownStart(int id, String remoteFilePath, String localFilePath, String httpCookies, long totalSize, DownloadRequest.DownloadStartInfo info) {

        // The callback gives a task id, not a list index, so it has to be mapped to a row.
        int position = adapter.findPositionById(id);
        // Only tasks already in the adapter are updated. The length reported at start fills in a
        // task whose length was still 0, so updateItem can show the total size.
        DownloadTask task = adapter.findTaskById(id);
        if (task != null) {
            task.setDownType(2);
            if (task.getContentLength() == 0) {
                task.setContentLength(totalSize);
            }
            updateItem(position, task);
        }

        return false;
    }

    @Override
    public boolean onDownResult(int id, long downloadedBytes, long totalBytes, String localFilePath, String remoteFilePath,
                     String mimeType, int errorCause, String result) {

        LogUtils.logInfo("DownloadActivity", "result:: id=" + id + " downloaded" + downloadedBytes + " length=" + totalBytes + " path=" + localFilePath + " mimetype=" + mimeType + " url=" +
                remoteFilePath);

        // The downloaded count is stored before the state is decided; an id with no row is ignored
        // and the callback returns at once.
        DownloadTask task = adapter.findTaskById(id);
        if (task != null) {
            task.setDownLength(downloadedBytes);
        } else {
            return false;
        }

        // A download counts as finished only when at least one byte arrived and all bytes arrived.
        // For example, 0 of 0 is not finished and goes to state 3 or 4 below.
        if (downloadedBytes > 0 && downloadedBytes == totalBytes) {

            task.setDownType(5);
        } else {
            // ERROR_CAUSE_PAUSED means a manual pause; every other failure, including losing the
            // network, counts as error state 4.
            if (errorCause == DownloadManager.ERROR_CAUSE_PAUSED) {
                task.setDownType(3);// 手动暂停
            } else {
                task.setDownType(4);// 其他错误 断网都算错误
            }
        }

        int position = adapter.findPositionById(id);
        LogUtils.logInfo("DownloadActivity", "onDownResult position=" + position + " info=" + (task) + " type=" + task.getDownType());
        // updateItem redraws the row only when it is visible; otherwise the task object already
        // holds the new state for when the row is shown.
        updateItem(position, task);

        return false;
    }

    @Override
    public void onInfoReceived(String path, DownloadInfo downloadInfo) {

    }

    @Override
    public void onInfoUpdated(String path, DownloadInfo downloadInfo) {

    }

    @Override
    public void onDestroy() {

        // The listener is removed before super so that manager callbacks no longer reach this
        // page's list once it is destroyed.
        DownloadManager.getInstance().setListener(null);
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_back:

                // Back closes the host through finishActivity, which skips a host that is already
                // finishing.
                finishActivity();
                break;
            case R.id.tv_clean_all:

                // On confirm this clears the stored tasks, the whole download directory and the
                // list; nothing happens if the download store is missing.
                new AlertDialog.Builder(hostActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage("您确定要删除全部下载吗？").setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                DownloadDao dao = DataManager.getInstance().getDownloads();
                                if (dao != null) {
                                    // Running downloads stop first, as pausing stops them.
                                    for (DownloadTask task : dao.getAllDownloads()) {
                                        DownloadManager.getInstance().cancelDownload(task);
                                    }
                                    dao.clearDownloads();
                                    // 清理download 下的删除文件
                                    FileUtil.deleteFiles(FileUtil.getDownloadDir());
                                    // The adapter gets an empty list in place of all its tasks, so
                                    // the page shows no rows.
                                    adapter.setTasks(new ArrayList<DownloadTask>());
                                    ToastUtil.showMessage("删除全部下载成功");
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).create().show();

                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        DownloadTask task = adapter.getTask(position);
        if (task != null) {
            if (task.getDownType() == 5) {// 点击打开文件
                String mimeType = task.getMimeType();
                // A stored MIME type is used as is; only an empty one is derived from the URL's
                // extension, and MimeTypeMap returns null for an extension it does not know.
                if (TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(task.getUrl())) {
                    String fileEx = FileUtil.getFileExtension(task.getUrl());
                    // 根据文件后缀名获得 MIME 类型
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileEx);
                }
                String localName = FileUtil.addNumberSuffix(task.getFileName(), task.getFileNameNo());
                String path = task.getFilePath() + "/" + localName;
                if (task.getFileType() == 2) {
                    DownloadRecord appInfo = AppPackageHelper.getInstance().getApkInfo(path);
                    // For file type 2, an installState of 1 from AppPackageHelper launches that
                    // package by name instead of opening the file. A null result or any other
                    // state opens the file.
                    if (appInfo != null && appInfo.installState == 1) {
                        AppPackageHelper.getInstance().launchApp(appInfo.packageName);// 安装包已安装则启动
                    } else {
                        FileUtil.openFile(path, mimeType);
                    }
                } else {
                    FileUtil.openFile(path, mimeType);
                }

            } else {// 切换下载状态
                // State 2 becomes 3 and the download is stopped by URL; 3 or 4 restarts it and
                // becomes 2; any other state is kept. The row itself is not redrawn here.
                if (task.getDownType() == 2) {
                    task.setDownType(3);
                    DownloadManager.getInstance().stopDownload(task.getUrl());
                    LogUtils.logDebug("DownloadActivity", "stopDownFile url=" + task.getUrl());
                } else if (task.getDownType() == 3 || task.getDownType() == 4) {
                    DownloadManager.getInstance().startDownload(task);
                    task.setDownType(2);
                }

                // 保存状态
                DownloadDao dao = DataManager.getInstance().getDownloads();
                // The state is saved after every tap on an unfinished task, even when no branch
                // above changed it.
                if (dao != null) {
                    dao.updateDownload(task);
                }

            }

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

        // task is final, and localName effectively final, so the dialog's listener can use them
        // after this method returns.
        final DownloadTask task = adapter.getTask(position);

        String localName = FileUtil.addNumberSuffix(task.getFileName(), task.getFileNameNo());

        new AlertDialog.Builder(hostActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage("你确定要删除“" + localName + "“").setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        DownloadDao dao = DataManager.getInstance().getDownloads();
                        if (dao != null) {
                            // When there is no DownloadDao, none of these steps run and the row
                            // stays. Otherwise the transfer is cancelled, the record removed and
                            // the file deleted, and then the row is dropped from the list.
                            DownloadManager.getInstance().cancelDownload(task);
                            dao.removeDownload(task);
                            FileUtil.deleteFiles(task.getFilePath() + "/" + localName);

                            //内存中删除
                            adapter.removeTask(task);
                            adapter.notifyDataSetChanged();
                        }

                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

}
