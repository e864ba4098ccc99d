/*
 * Extends the main browser activity with runtime permission requests, MobclickAgent session
 * tracking, and delivery of file-chooser results to the current tab's WebView callbacks. On
 * Android M and later, onCreate asks for whichever of four permissions are still missing, under
 * request code 1024. onRequestPermissionsResult sends the user to the app's system settings page
 * when that request is not fully granted. onActivityResult answers the upload callback kept on the
 * current BrowserTab, so it relies on the controller that the base class builds.
 */
package com.pelnotix.browser.activity.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.pelnotix.browser.browser.webview.TabWebChromeClient;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MainHomeActivity extends MainBaseActivity {
    /**
     * 申请应用所需的运行时权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestRuntimePermissions() {
        // Only permissions not yet granted are collected. If all four are already held, no request
        // is made and no permission result follows.
        List<String> permissionList = new ArrayList<String>();
        // 读取手机状态
        if (checkSelfPermission(
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        // 写外部卡的权限
        if (checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // GPS定位的权限
        if (checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // 相机权限
        if (checkSelfPermission(
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        // 申请
        if (!permissionList.isEmpty()) {
            // The list is copied into an array and requested under code 1024, the code that
            // onRequestPermissionsResult checks for.
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            // 申请各种权限
            requestPermissions(permissions, 1024);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 友盟统计Activity结束
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 友盟统计Activity开始
        MobclickAgent.onResume(this);
    }

    /**
     * 是否全部权限均已授予,false:有权限未授予，否则返回true
     */
    protected boolean allPermissionsGranted(int[] grantResults) {
        // An empty array counts as all granted. For example, {GRANTED, DENIED} returns false at
        // the second entry.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            // 单个文件选择回调
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            ValueCallback<Uri> uploadMessage = browserController.getTabManager().getCurrentTab().getUploadMessage();
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
            }
        } else if (requestCode == TabWebChromeClient.REQUEST_FILE_CHOOSER) {
            // 文件数组选择回调
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // Unlike the single-file branch, this one checks the tab for null before reading its
            // callback.
            BrowserTab tab = browserController.getTabManager().getCurrentTab();
            ValueCallback<Uri[]> filePathCallback = tab == null ? null : tab.getFilePathCallback();
            // A waiting callback is always answered: a cancelled pick yields an empty array, never
            // null. None waits when the page was already answered.
            if (filePathCallback == null) {
                return;
            }
            if (result != null) {
                // Only data.getData() is read, so each pick delivers at most one Uri.
                filePathCallback.onReceiveValue(new Uri[]{result});
            } else {
                filePathCallback.onReceiveValue(new Uri[0]);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate builds the controller and UI first; the window flags and the permission
        // request follow once the browser is set up.
        super.onCreate(savedInstanceState);

        // 取消全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // checkSelfPermission and requestPermissions exist only from API 23, hence this version
        // gate, which matches the @TargetApi on requestRuntimePermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 动态申请各种权限
            requestRuntimePermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result for any other request code, or one with any denied entry, shows a toast and
        // opens this app's system details page, where permissions can be switched on by hand.
        if (requestCode != 1024 || !allPermissionsGranted(grantResults)) {
            // 提示用户打开权限，否则该应用无法正常使用
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            // 显示详细信息，用户可以手动打开权限
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }
}
