/*
 * A lazily created singleton that holds the application context. It plays a beep, broadcasts a
 * home-screen shortcut request, vibrates briefly, checks the ringer mode, and reads this app's
 * version name and code from PackageManager. The context is static and is set by the private
 * constructor, so every method goes through getInstance first.
 */
package com.pelnotix.browser.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;

public class SystemHelper {
    private static SystemHelper instance;

    private static Context context;

    private SystemHelper() {
        context = StarApplication.getInstance();

    }

    /**
     * Builds the instance on the first call and returns that same object afterwards.
     */
    public static SystemHelper getInstance() {
        if (instance == null) {
            instance = new SystemHelper();
        }

        return instance;
    }

    public void playBeep(int milliseconds) {

        MediaPlayer mp = MediaPlayer.create(context, R.raw.beep);
        // create gives null when the clip can't be played on this device.
        if (mp != null) {
            // The player is released when playback ends, freeing its native resources; without
            // this, each beep would keep a player alive.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
    }

    /**
     * 创建桌面快捷方式
     **/
    public void createShortcut(String title, Bitmap bitmap, String path) {
        //创建快捷方式的intent广播
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        // 添加快捷名称
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        // 不允许重复创建
        shortcutIntent.putExtra("duplicate", false);

        // 快捷图标
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

        // When the shortcut is tapped, the launcher starts an activity matching this action and
        // passes the page path in the SHORT_CUT_KEY_NAME_URL extra.
        String shortcutAction = "com.pelnotix.browser.activity.main.MainHomeActivity.action.Shortcut";
        Intent action = new Intent(shortcutAction);
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("SHORT_CUT_KEY_NAME_URL", path);

        // 快捷的动作
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, action);

        // 发送广播。
        context.sendBroadcast(shortcutIntent);

    }

    public void vibrate() {

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 50 ms. This needs the VIBRATE permission.
        vibrator.vibrate(50);
    }

    public boolean isRingerNormal() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringermode = audioManager.getRingerMode();
        // Only normal mode gives true; silent and vibrate modes give false.
        return (ringermode == AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * 版本名
     */
    public String getVersionName() {
        // Stays null if the package lookup throws.
        String versionName = null;
        PackageManager packageManager=context.getApplicationContext().getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packInfo != null)
                versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 版本号
     */
    public int getVersionCode() {
        // Stays 0 if the package lookup throws.
        int versioncode = 0;
        PackageManager packageManager=context.getApplicationContext().getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packInfo != null)
                versioncode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versioncode;
    }
}
