/*
 * Starts share, store and clipboard actions from the application context, so each started intent
 * or chooser carries FLAG_ACTIVITY_NEW_TASK. shareImage and shareText build a chooser from every
 * resolved ACTION_SEND target, except those whose package or class name contains an excluded name.
 * The fixed-target methods pin a package and activity class and go through shareImageToComponent
 * or shareTextToComponent. The text variants check installation first; when the app is missing
 * they show a toast and open the market page instead.
 */
package com.pelnotix.browser.util;

import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelnotix.browser.StarApplication;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
	/**
	 * Created on the first getInstance call and reused; it keeps no other fields.
	 */
	private static ShareHelper instance;
	public static ShareHelper getInstance(){
		if(instance == null){
			instance = new ShareHelper();
		}
		return instance;
	}
	
	/**
	 * With a non-empty title, the pinned intent is wrapped in a chooser; otherwise it starts
	 * directly. Any exception, such as a missing target activity, is only logged.
	 */
	private void shareImageToComponent(String packageName, String className,String chooseDialogTitle,Uri imageUri){
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A non-empty packageName pins the intent to packageName and className together.
			if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(packageName)) {
				intent.setComponent(new ComponentName(packageName, className));
			}

			if (!TextUtils.isEmpty(chooseDialogTitle)) {
				Intent chooserIntent = Intent.createChooser(intent, chooseDialogTitle);
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				StarApplication.getInstance().startActivity(chooserIntent);
			} else {
				StarApplication.getInstance().getApplicationContext().startActivity(intent);
			}
		} catch (Exception e) {
			Log.e("CMSendShareActionHelper", e.toString());
		}
	}
	
	/**
	 * Same flow as the image variant, with a plain-text extra; the text callers pass a null title,
	 * so the pinned intent starts without a chooser.
	 */
	private void shareTextToComponent(String text, String packageName, String className, String chooseDialogTitle) {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			share.putExtra(Intent.EXTRA_TEXT, text);
			if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(packageName)) {
				share.setComponent(new ComponentName(packageName, className));
			}

			if (!TextUtils.isEmpty(chooseDialogTitle)) {
				Intent chooserIntent = Intent.createChooser(share, chooseDialogTitle);
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				StarApplication.getInstance().startActivity(chooserIntent);
			} else {
				StarApplication.getInstance().startActivity(share);
			}
		} catch (Exception e) {
			Log.e("CMSendShareActionHelper", e.toString());
		}

	}
	
    /**
     * Returns whether pkg is installed; when it is not, shows a toast and opens the store page
     * titled with name, and the caller stops.
     */
    private boolean ensureInstalled(String pkg, String name) {
    	boolean val;
        val = isPackageInstalled(pkg);
        if (!val) {
            ToastUtil.showMessage("请下载安装");
            openMarketPage(pkg, name);
        }
        return val;
    }
    
    private void openMarketPage(String packageName, String title) {
        // The market: URI goes to whichever apps handle that scheme, picked through a chooser
        // whose title includes title.
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooserIntent = Intent.createChooser(intent, "请下载：" + title);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StarApplication.getInstance().startActivity(chooserIntent);
    }
    private boolean isPackageInstalled(String pkg) {
        boolean val;
        try {
        	// getPackageInfo throws for an absent package, so the catch is what reports not
        	// installed.
        	PackageInfo info =  StarApplication.getInstance().getPackageManager().getPackageInfo(pkg, 0);
        	if (info != null) {
        		val = true;
        	} else {
        		val = false;
        	}
        } catch (Exception e) {
            e.printStackTrace();
            val = false;
        }
        return val;
    }

	public void shareImage(Uri uri) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		PackageManager packageManager = StarApplication.getInstance().getPackageManager();
		// Lists every activity that accepts an image ACTION_SEND; with none, the method returns
		// without showing anything.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);
		List<Intent> shareIntents = new ArrayList<Intent>();
		if (!activities.isEmpty()) {
			for (ResolveInfo ri : activities) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("image/*");
				ActivityInfo info = ri.activityInfo;
				// contains matches substrings, so any package or class whose name includes an
				// excluded name is skipped as well.
				if (info.packageName.contains("com.tencent.mobileqq")
						|| info.name.contains("com.tencent.mobileqq.activity.qfileJumpActivity")) {
					continue;
				} else if (info.packageName.contains("com.tencent.mm")
						|| info.name.contains("com.tencent.mm.ui.tools.ShareImgUI")) {
					continue;
				} else if (info.packageName.contains("com.tencent.mm")
						|| info.name.contains("com.tencent.mm.ui.tools.ShareImgUI")) {
					continue;
				}
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// Each kept target gets its own intent, restricted by package rather than class,
				// so a package with several matching activities adds one intent per activity.
				intent.setPackage(info.packageName);
				shareIntents.add(intent);
			}
			// If every target was excluded, no chooser is shown.
			if (shareIntents.isEmpty()) {
				return;
			}
			// The first kept intent becomes the chooser's target and the rest go in as initial
			// intents; e.g. kept targets A, C and D give target A, with C and D listed first.
			Intent chooserIntent = Intent.createChooser(shareIntents.remove(0), "分享图片");
			if (chooserIntent != null) {
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						shareIntents.toArray(new Parcelable[] {}));
				try {
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					StarApplication.getInstance().startActivity(chooserIntent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(StarApplication.getInstance(), "Can't find share component to share", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void copyToClipboard(String url) {
		ClipboardManager cmb = (ClipboardManager) StarApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces the current clipboard content with url.
		cmb.setText(url);
	}

	/**
	 * Same target selection as shareImage but for text/plain targets, with the caller's title on
	 * the chooser.
	 */
	public void shareText(String text, String chooseDialogTitle) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		PackageManager packageManager = StarApplication.getInstance().getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);
		List<Intent> shareIntents = new ArrayList<Intent>();
		if (!activities.isEmpty()) {
			for (ResolveInfo ri : activities) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				ActivityInfo info = ri.activityInfo;
				if (info.packageName.contains("com.tencent.mobileqq")
						|| info.name.contains("com.tencent.mobileqq.activity.qfileJumpActivity")) {
					continue;
				} else if (info.packageName.contains("com.tencent.mm")
						|| info.name.contains("com.tencent.mm.ui.tools.ShareImgUI")) {
					continue;
				} else if (info.packageName.contains("com.tencent.mm")
						|| info.name.contains("com.tencent.mm.ui.tools.ShareImgUI")) {
					continue;
				}
				intent.putExtra(Intent.EXTRA_TEXT, text);
				intent.setPackage(info.packageName);
				shareIntents.add(intent);
			}
			if (shareIntents.isEmpty()) {
				return;
			}
			Intent chooserIntent = Intent.createChooser(shareIntents.remove(0), chooseDialogTitle);
			if (chooserIntent != null) {
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						shareIntents.toArray(new Parcelable[] {}));
				try {
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					StarApplication.getInstance().startActivity(chooserIntent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(StarApplication.getInstance(), "Can't find share component to share", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void shareImageToQq(Uri imageUri) {
		// QQ
		String pkgName = "com.tencent.mobileqq";
		String className = "com.tencent.mobileqq.activity.qfileJumpActivity";
		// The image variants skip the install check, so a missing app only produces a logged
		// exception.
		shareImageToComponent(pkgName, className, "分享图片", imageUri);
	}

	public void shareTextToQq(String text) {
		String pkgName = "com.tencent.mobileqq";
		String name = "QQ";
		// Stops here when the app is missing; ensureInstalled has already shown the toast and the
		// store page.
		if (!ensureInstalled(pkgName, name)) {
			return;
		}
		String className = "com.tencent.mobileqq.activity.qfileJumpActivity";
		shareTextToComponent(text, pkgName, className, null);

	}

	public void shareImageToQqChat(Uri imageUri) {
		// QQ
		String pkgName = "com.tencent.mobileqq";
		// Same package as shareImageToQq, but a different activity class.
		String className = "com.tencent.mobileqq.activity.JumpActivity";
		shareImageToComponent(pkgName, className, "分享图片", imageUri);
	}

	public void shareTextToQqChat(String text) {
		String pkgName = "com.tencent.mobileqq";
		String name = "QQ";
		if (!ensureInstalled(pkgName, name)) {
			return;
		}
		String className = "com.tencent.mobileqq.activity.JumpActivity";
		shareTextToComponent(text, pkgName, className, null);

	}

	public void shareImageToWeChat(Uri imageUri) {
		// WECHAT
		String pkgName = "com.tencent.mm";
		String className = "com.tencent.mm.ui.tools.ShareImgUI";
		shareImageToComponent(pkgName, className, "分享图片", imageUri);

	}

	public void shareTextToWeChat(String text) {
		String pkgName = "com.tencent.mm";
		String name = "微信";
		if (!ensureInstalled(pkgName, name)) {
			return;
		}
		String className = "com.tencent.mm.ui.tools.ShareImgUI";
		shareTextToComponent(text, pkgName, className, null);

	}

	public void shareImageToWeibo(Uri imageUri) {
		// Weibo
		String pkgName = "com.sina.weibo";
		String className = "com.sina.weibo.EditActivity";
		shareImageToComponent(pkgName, className, "分享图片", imageUri);

	}

	public void shareTextToWeibo(String text) {
		String pkgName = "com.sina.weibo";
		String name = "微博";
		if (!ensureInstalled(pkgName, name)) {
			return;
		}
		// Text goes to a different activity of this package than the one the image variant uses.
		String className = "com.sina.weibo.composerinde.ComposerDispatchActivity";
		shareTextToComponent(text, pkgName, className, null);

	}

}
