/*
 * Presents a bottom sheet of share targets and sends either text or an image through ShareHelper.
 * share passes text directly, while shareImageUrl first downloads the picture with Picasso. Both
 * end in shareWithImage, which saves any bitmap to the media store and records the mode, URL and
 * image Uri in fields that onClick reads. The shared instance reuses one dialog per activity and
 * toggles it rather than always showing it.
 */
package com.pelnotix.browser.activity.main.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.activity.childs.setting.SettingActivity;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.launcher.ActivityLauncher;
import com.pelnotix.browser.util.NetworkStateMonitor;
import com.pelnotix.browser.util.ShareHelper;
import com.pelnotix.browser.util.ToastUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * 分享dialog
 */
public class ShareDialog implements View.OnClickListener {
	/**
	 * Last created sheet; shareWithImage reuses it only when the calling activity is its base
	 * context.
	 */
	private Dialog dialog;

	private static ShareDialog instance;
	private Target imageTarget;

	private TextView icon1, icon2, icon3, icon4, icon21, icon22, icon23, icon24;
	private TextView icon1Text, icon2Text, icon3Text, icon4Text, icon21Text, icon22Text, icon23Text, icon24Text;
	private View layoutAll;

	/**
	 * True for text shares; onClick uses it to pick the text or image variant of each target.
	 */
	private boolean shareAsText;
	/**
	 * Replaced only when a non-empty URL arrives, so an empty text keeps the previous value. In
	 * image mode it holds the image's web address.
	 */
	private String shareUrl = null;
	/**
	 * Set only when a bitmap is saved. A later text share leaves the old Uri in place, and text
	 * mode does not read it.
	 */
	private Uri imageUri;

	public static ShareDialog getInstance() {
		if (instance == null) {
			instance = new ShareDialog();
		}
		return instance;
	}

	/**
	 * Each sheet entry and the cancel button route to onClick, which closes the sheet through
	 * toggleDialog. Cancel has no case there, so it only closes the sheet.
	 */
	private Dialog createDialog(Activity activity) {
		Dialog dialog = new Dialog(activity, R.style.MMTheme_DataSheet);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_main_share_url, null);
		// Wider than any screen, so the sheet stretches across the whole window.
		view.setMinimumWidth(10000);

		layoutAll = view.findViewById(R.id.layout_all);
		icon1 = view.findViewById(R.id.textView_icon1);
		icon2 = view.findViewById(R.id.textView_icon2);
		icon3 = view.findViewById(R.id.textView_icon3);
		icon4 = view.findViewById(R.id.textView_icon4);
		icon21 = view.findViewById(R.id.textView_icon21);
		icon22 = view.findViewById(R.id.textView_icon22);
		icon23 = view.findViewById(R.id.textView_icon23);
		icon24 = view.findViewById(R.id.textView_icon24);
		icon1Text = view.findViewById(R.id.textView_icon1_text);
		icon2Text = view.findViewById(R.id.textView_icon2_text);
		icon3Text = view.findViewById(R.id.textView_icon3_text);
		icon4Text = view.findViewById(R.id.textView_icon4_text);
		icon21Text = view.findViewById(R.id.textView_icon21_text);
		icon22Text = view.findViewById(R.id.textView_icon22_text);
		icon23Text = view.findViewById(R.id.textView_icon23_text);
		icon24Text = view.findViewById(R.id.textView_icon24_text);

		view.findViewById(R.id.textView_layout1).setOnClickListener(this);
		view.findViewById(R.id.textView_layout2).setOnClickListener(this);
		view.findViewById(R.id.textView_layout3).setOnClickListener(this);
		view.findViewById(R.id.textView_layout4).setOnClickListener(this);
		view.findViewById(R.id.textView_layout21).setOnClickListener(this);
		view.findViewById(R.id.textView_layout22).setOnClickListener(this);
		view.findViewById(R.id.textView_layout23).setOnClickListener(this);
		view.findViewById(R.id.textView_layout24).setOnClickListener(this);
		view.findViewById(R.id.textview_cancel).setOnClickListener(this);
		// Pins the window to the bottom; onWindowAttributesChanged pushes the changed attributes
		// to the dialog's window.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);

		return dialog;
	}

	private void shareWithImage(Activity activity, boolean shareAsText, String url, Bitmap bitmap) {

		// Fields are updated before the sheet appears, so taps on it read the new content.
		this.shareAsText = shareAsText;

		if (!TextUtils.isEmpty(url)) {
			shareUrl = url;
		}
		if (bitmap != null) {
			String imageDescription = null;
			// Writes the bitmap to the media store to get a content Uri other apps can read.
			String imageUriStr = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, null,
					imageDescription);
			// insertImage returns null when the store write fails. The share then stops with a
			// toast, and the sheet is neither shown nor toggled.
			if (imageUriStr == null) {
				ToastUtil.showMessage("分享失败");
				return;
			}
			imageUri = Uri.parse(imageUriStr);
		}

		// Toggle, not show: calling again while visible closes the sheet. The dialog wraps its
		// activity in a theme wrapper, so the activity is its base context.
		if (dialog != null && activity == ((ContextWrapper) dialog.getContext()).getBaseContext()) {
			toggleDialog();
		} else {
			dialog = createDialog(activity);
			dialog.show();
		}
		// Runs even when the toggle just closed the sheet, because layoutAll belongs to the
		// current dialog either way.
		updateNightMode();

	}

	private void updateNightMode() {
		if (NightModeHelper.isNightMode()) {
			layoutAll.setBackgroundResource(R.color.night_mode_on_bg);
		} else {
			layoutAll.setBackgroundResource(R.color.night_mode_off_bg);
		}
	}

	/**
	 * Shows or hides the cached dialog depending on its current state. It does nothing before the
	 * first createDialog.
	 */
	private void toggleDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			} else {
				dialog.show();
			}
		}
	}

	public void share(Activity activity, String text) {

		shareWithImage(activity, true, text, null);
	}

	public void shareImageUrl(final Activity activity, final String url) {
		// Rejects a missing activity or an empty URL, and skips the download when the network
		// monitor reports no connection. Both cases only show a toast.
		if (activity == null || TextUtils.isEmpty(url)) {
			ToastUtil.showMessage("分享失败");
			return;
		}
		if (!NetworkStateMonitor.isNetworkConnected()) {
			ToastUtil.showMessage("网络连接失败，请检查网络");
			return;
		}

		// Async fetch; success shares the bitmap as an image, failure only toasts, and the third
		// callback is ignored.
		// Picasso keeps only a weak reference to a Target, so the field holds it until it is called.
		Picasso.with(activity).load(url).into(imageTarget = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom source) {
				shareWithImage(activity, false, url, bitmap);
			}

			@Override
			public void onBitmapFailed(Drawable drawable) {
				ToastUtil.showMessage("获取图片失败");
			}

			@Override
			public void onPrepareLoad(Drawable drawable) {
				// do nothing
			}
		});

	}

	@Override
	public void onClick(View v) {
		// The tap comes from a visible sheet, so this toggle closes it before the chosen action
		// runs.
		toggleDialog();
		switch (v.getId()) {
		case R.id.textView_layout1:
			if (shareAsText) {
				ShareHelper.getInstance().shareTextToWeChat(shareUrl);
			} else {
				ShareHelper.getInstance().shareImageToWeChat(imageUri);
			}
			break;
		case R.id.textView_layout2:
			// This entry only shows a notice and shares nothing.
			ToastUtil.showMessage("开发中");
			break;
		case R.id.textView_layout3:
			if (shareAsText) {
				ShareHelper.getInstance().shareTextToWeibo(shareUrl);
			} else {
				ShareHelper.getInstance().shareImageToWeibo(imageUri);
			}
			break;
		case R.id.textView_layout4:
			if (shareAsText) {
				ShareHelper.getInstance().shareTextToQqChat(shareUrl);
			} else {
				ShareHelper.getInstance().shareImageToQqChat(imageUri);
			}
			break;
		case R.id.textView_layout21:
			if (shareAsText) {
				ShareHelper.getInstance().shareTextToQq(shareUrl);
			} else {
				ShareHelper.getInstance().shareImageToQq(imageUri);
			}
			break;
		case R.id.textView_layout22:
			// Copies shareUrl in both modes: the text in text mode, the image's web address in
			// image mode.
			ShareHelper.getInstance().copyToClipboard(shareUrl);
			break;
		case R.id.textView_layout23:
			if (shareAsText) {
				// Generic share: text mode passes the text with a title string, image mode passes
				// the saved media Uri.
				ShareHelper.getInstance().shareText(shareUrl, "分享");
			} else {
				ShareHelper.getInstance().shareImage(imageUri);
			}
			break;
		case R.id.textview_set:
			// Reaches the browser activity through the application's controller. Settings opens
			// only if that activity exists and is not finishing.
			BrowserController controller = StarApplication.getInstance().getBrowserEngine();
			if (controller != null) {
				Activity activity = controller.getActivity();
				if (activity != null && !activity.isFinishing()) {
					ActivityLauncher.getInstance().launch(activity, SettingActivity.class);
				}
			}
			break;
		default:
			break;
		}
	}
}
