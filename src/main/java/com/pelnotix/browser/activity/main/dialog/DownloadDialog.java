/*
 * Shows a bottom sheet that confirms a WebView download, and on confirm records it as a task and
 * starts it. One lazily created instance holds the state of the latest showDialog call: URL, user
 * agent, MIME type, length, activity and derived file type. onClick reads those fields back, so a
 * newer showDialog replaces what a pending confirm would save. createDialog works out the file
 * name, extension and type that are shown. onClick writes a DownloadTask through DownloadDao and
 * starts it at once on Wi-Fi, or after a mobile-data confirmation that the instance then
 * remembers.
 */
package com.pelnotix.browser.activity.main.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.activity.childs.down.DownloadTask;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.download.db.DownloadDao;
import com.pelnotix.browser.download.DownloadManager;
import com.pelnotix.browser.util.NetworkStateMonitor;
import com.pelnotix.browser.util.ToastUtil;
import com.pelnotix.browser.util.ViewUtils;
import com.pelnotix.browser.util.file.FileUtil;

public class DownloadDialog implements View.OnClickListener {
    /**
     * Created on the first getInstance call and then reused, so mobileDataConfirmed carries over
     * from one download to the next.
     */
    private static DownloadDialog instance;
    private Dialog dialog;
    // 对话框视图
    private View dialogView;
    // 下载的url
    private String url;
    private String userAgent;
    private String mimeType;
    private EditText fileNameEdit;
    private EditText fileTypeEdit;
    // 用户是否已确认使用移动网络下载
    private boolean mobileDataConfirmed = false;
    private long contentLength;
    private Activity activity;
    /**
     * Type code derived in createDialog from the MIME type and saved with the task so the
     * downloads list can show it.
     */
    private int fileType;

    public static DownloadDialog getInstance() {
        if (instance == null) {
            instance = new DownloadDialog();
        }
        return instance;
    }

    /**
     * 创建下载对话框
     *
     * @param context            上下文
     * @param url                下载链接
     * @param userAgent          UA
     * @param contentDisposition 内容
     * @param mimetype           类型
     * @param contentLength      大小
     */
    private Dialog createDialog(Activity context, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Dialog dialog = new Dialog(context, R.style.MMTheme_DataSheet);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout's minimum width, set next, is far beyond any screen, so the layout asks for
        // the widest space the dialog window allows.
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.dialog_main_down, null);

        // 设置宽度
        layout.setMinimumWidth(10000);
        dialogView = layout.findViewById(R.id.layout_all);
        // In night mode the sheet uses the night background instead of the layout's own.
        if (NightModeHelper.isNightMode()) {
            layout.setBackgroundResource(R.color.night_mode_on_bg);
        }
        // 设置视图内容
        fileNameEdit = dialogView
                .findViewById(R.id.edit_text_file_name);
        fileTypeEdit = dialogView
                .findViewById(R.id.edit_text_file_name_type);
        TextView size = dialogView
                .findViewById(R.id.edit_text_file_size);
        TextView type = dialogView
                .findViewById(R.id.edit_text_file_type);
        // 文件名字
        String filename = URLUtil.guessFileName(url, contentDisposition,
                mimetype);
        // 文件扩展名
        String fileExtension = null;

        // 获取文件的扩展名字
        if (!TextUtils.isEmpty(mimetype)) {
            // The extension is resolved in two steps: from the MIME type first, then from the URL
            // when that yields nothing. For example, application/pdf gives pdf directly.
            fileExtension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mimetype);
            Log.d("MainDownloadDialog", "1extension=" + fileExtension);
        }
        if (TextUtils.isEmpty(fileExtension)) {
            // 尝试从url获取文件的扩展名
            fileExtension = FileUtil.getFileExtension(url);
            Log.d("MainDownloadDialog", "2extension=" + fileExtension);
        }
        // When the caller gave no MIME type, one is derived from the lowercased extension, for
        // example PDF to pdf to application/pdf. The derived value stays local: the mimeType field
        // keeps the caller's original, while fileType below is computed from the derived one.
        if (TextUtils.isEmpty(mimetype)) {
            // mime类型判定，如果为空则尝试根据文件扩展名字获取
            if (!TextUtils.isEmpty(fileExtension)) {
                // 小写后缀
                fileExtension = fileExtension.toLowerCase();
                Log.d("MainDownloadDialog", "3extension=" + fileExtension);
                mimetype = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(fileExtension);
                Log.d("MainDownloadDialog", "mimetype=" + mimetype);
            }
        }

        // 文件大小
        String fileSize = FileUtil.formatFileSize(contentLength);

        fileNameEdit.setText(filename);
        size.setText(fileSize);
        fileTypeEdit.setText(fileExtension);

        // 文件类型
        // 需要重新判定文件类型,存储进入数据库，以便界面显示
        fileType = FileUtil.getFileTypeByMime(mimetype);

        type.setText(FileUtil.getFileTypeName(fileType));
        ViewUtils.setDrawableLeftScaled(type,
                FileUtil.getFileTypeIcon(fileType), 0.5f);

        // 下载按钮
        layout.findViewById(R.id.textview_ok).setOnClickListener(this);

        // 设置位置
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        // BOTTOM gravity anchors the dialog at the bottom of the screen as a sheet, and a touch
        // outside cancels it.
        wl.gravity = Gravity.BOTTOM;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(layout);
        return dialog;
    }

    // 开始下载
    private void startDownloads() {
        // 重启最后的下载
        DownloadManager.getInstance().restartLastDownload();
    }

    /**
     * 展示或者隐藏
     */
    private void toggleDialog() {
        // Before any dialog exists the toggle does nothing; after that it flips visibility.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            } else {
                dialog.show();
            }
        }
    }

    // 展示下载窗口
    public void showDialog(Activity context, String url,
                           String contentDisposition, String mimetype, String userAgent,
                           long contentLength) {
        // An empty URL shows nothing and leaves the previous state in place. The parameter order
        // here differs from createDialog's: showDialog takes contentDisposition and mimetype
        // before userAgent.
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
            this.userAgent = userAgent;
            this.activity = context;
            this.contentLength = contentLength;
            this.mimeType = mimetype;
            // Each call builds a fresh Dialog, so its edit fields and listener always belong to
            // the current download.
            dialog = createDialog(context, url, userAgent, contentDisposition,
                    mimetype, contentLength);
            dialog.show();
        }
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        // Toggling first hides the open sheet before any check, so an empty name leaves only the
        // toast.
        toggleDialog();
        switch (v.getId()) {
            case R.id.textview_ok: {
                String fileName = fileNameEdit.getText().toString();
                if (TextUtils.isEmpty(fileName)) {
                    ToastUtil.showMessage("下载文件名字不能为空");
                } else {

                    DownloadDao downloadDao = DataManager.getInstance()
                            .getDownloads();
                    // 获取下载信息实体
                    DownloadTask info = null;
                    // Without a DownloadDao, the click only closes the sheet.
                    if (downloadDao != null) {
                        // 先根据文件名查找，查看是否已存在同名任务
                        info = downloadDao.getDownloadByFileName(fileName);

                        DownloadTask task = new DownloadTask();
                        // An existing record with the same file name and a saved path makes this
                        // task's number one higher, whether or not the URLs match; for example, an
                        // earlier number of 2 gives 3. A first download gets 0.
                        if (info != null && !TextUtils.isEmpty(info.getFilePath())) {
                            // 下载文件
                            if (info.getUrl().equals(url)) {
                                // 同一个url
                                // 重复下载
                                task.setFileNameNo(info.getFileNameNo() + 1);
                            } else {
                                // 不同url，但是文件名字相同
                                // 重复下载
                                task.setFileNameNo(info.getFileNameNo() + 1);
                            }
                        } else {
                            // 首次下载
                            task.setFileNameNo(0);
                        }
                        // 文件名字
                        task.setFileName(fileName);
                        // url
                        task.setUrl(url);
                        // mime类型
                        task.setMimeType(mimeType);
                        // UA
                        task.setUserAgent(userAgent);
                        // 大小
                        task.setContentLength(contentLength);
                        // 文件类型，便于显示
                        task.setFileType(fileType);
                        // 创建下载任务的时间
                        task.setCreateTime(System.currentTimeMillis());
                        // 下载到的位置
                        task.setFilePath(FileUtil.getDownloadDir());
                        // 下载状态为下载中
                        task.setDownType(1);
                        // 下载显示状态为显示
                        task.setShowState(1);

                        // 更新数据库，插入一个下载信息
                        boolean addDownload = downloadDao.addDownload(task);
                        // A failed insert starts nothing and shows no message. On Wi-Fi, or once
                        // mobile data has been confirmed, the download starts at once. Otherwise a
                        // dialog asks first, and cancelling it leaves the inserted task unstarted.
                        if (addDownload) {
                            // 插入成功启动下载
                            // 判断是WiFi的网络，如果是直接开始下载
                            if (NetworkStateMonitor.isWifiConnected()
                                    || mobileDataConfirmed) {
                                // 启动下载
                                startDownloads();
                            } else {
                                // 询问用户是否继续下载
                                AlertDialog.Builder adb = new AlertDialog.Builder(
                                        activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                adb.setMessage(
                                        "您确定要移动网络下下载吗？")
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    // Confirming starts the download and sets the flag,
                                                    // so later downloads on mobile data skip this
                                                    // prompt.
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        // 开始下载
                                                        startDownloads();
                                                        // 设置为用户已经确认
                                                        mobileDataConfirmed = true;
                                                    }
                                                })
                                        .setNegativeButton(android.R.string.cancel,
                                                null).create().show();
                            }
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
