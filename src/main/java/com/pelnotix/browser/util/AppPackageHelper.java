/*
 * Reads an APK file's package name, optional icon and install state against the installed copy,
 * and launches installed apps by package name. One lazily created instance holds the application's
 * PackageManager. Both reading methods parse the archive first, then look the same package up
 * among installed apps and compare version codes.
 */
package com.pelnotix.browser.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.activity.childs.down.DownloadRecord;

public class AppPackageHelper {
	/**
	 * Taken from the application once, when the single instance is built, and used by both archive
	 * readers.
	 */
	private PackageManager packageManager;
	private static AppPackageHelper instance;
	
	private AppPackageHelper(){
		packageManager = StarApplication.getInstance().getPackageManager();
	}
	
	public static AppPackageHelper getInstance(){
		if(instance ==null){
			instance = new AppPackageHelper();
		}
		return instance;
	}
	

	/**
	 * Returns a fresh record; if path cannot be parsed as a package, the record keeps only the
	 * values a new DownloadRecord starts with.
	 */
	public DownloadRecord getApkInfo(String path) {
		DownloadRecord record = new DownloadRecord();
		PackageInfo pack = packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		if (pack != null) {
			record.packageName = pack.applicationInfo.packageName;
			try {
				// getPackageInfo throws when the package is not installed, so the catch below is
				// the usual not-installed path. Example: archive version 6 over installed 5 gives
				// 2, while archive 5 over installed 5 gives 1.
				PackageInfo packBean = packageManager.getPackageInfo(record.packageName, PackageManager.GET_PERMISSIONS);
				if (packBean == null) {
					record.installState = 0;
					// 未安装
				} else if (pack.versionCode <= packBean.versionCode) {
					record.installState = 1;
					// 已安装
				} else {
					record.installState = 2;
					// 本地apk有新的版本
				}
			} catch (Exception e) {
				e.printStackTrace();
				record.installState = 0;
			}
		}
		return record;
	}
	
	public DownloadRecord getApkInfoWithIcon(String path) {
		DownloadRecord record = new DownloadRecord();
		PackageInfo pack = packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		if (pack != null) {
			ApplicationInfo app = pack.applicationInfo;
			record.packageName = app.packageName;
			// loadIcon resolves the icon through these source directories, so both are pointed at
			// the archive file before loading.
			app.sourceDir = path;
			app.publicSourceDir = path;
			try{
				// An OutOfMemoryError while decoding leaves the icon unassigned, and the install
				// check still runs.
				record.icon = app.loadIcon(packageManager);
			}catch(OutOfMemoryError oe){
				oe.printStackTrace();
			}
			try {
				PackageInfo packBean = packageManager.getPackageInfo(record.packageName, PackageManager.GET_PERMISSIONS);
				if (packBean == null) {
					record.installState = 0;
					// 未安装
				} else if (pack.versionCode <= packBean.versionCode) {
					record.installState = 1;
					// 已安装
				} else {
					record.installState = 2;
					// 本地apk有新的版本
				}
			} catch (Exception e) {
				e.printStackTrace();
				record.installState = 0;
			}
		}
		return record;
	}
	
	public void launchApp(String packageName){
        PackageManager packageManager = StarApplication.getInstance().getPackageManager();  
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);  
        // An installed app without a launcher entry has nothing to start.
        if (intent == null) {
            return;
        }
        // The launch starts from the application context, not an activity, and that requires a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        StarApplication.getInstance().startActivity(intent);  
	}
}
