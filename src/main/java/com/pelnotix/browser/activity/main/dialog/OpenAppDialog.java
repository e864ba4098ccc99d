/*
 * Asks the user to confirm opening an external app for a resolved intent, showing that app's icon
 * and name. showDialog closes any earlier prompt, keeps the intent and activity in the shared
 * instance, then builds and shows a fresh dialog. onClick dismisses it, and for the OK button it
 * starts the stored intent.
 */
package com.pelnotix.browser.activity.main.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.util.ToastUtil;
import com.pelnotix.browser.util.ViewUtils;

public class OpenAppDialog implements View.OnClickListener {

	private Activity activity;
	private Dialog dialog;
	private Intent intent;

	private static OpenAppDialog instance;

	/**
	 * Builds a new dialog on each call; showDialog stores it in the field so dismissDialog can
	 * close it later.
	 */
	private Dialog createDialog(Activity activity, ResolveInfo info) {
		Dialog dialog = new Dialog(activity, R.style.MMTheme_DataSheet);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Use the inflater to get the view for this dialog
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.open_app_nomal_dialog, null);
		TextView dialogName = view.findViewById(R.id.dialog_open_app);
		TextView dialogCancel = view.findViewById(R.id.dialog_cancel_button);
		TextView dialogOk = view.findViewById(R.id.dialog_ok_button);
		if (NightModeHelper.isNightMode()) {
			Drawable background = ViewUtils.getDrawable(R.drawable.dialog_ok_normal_night_on);
			ViewUtils.setViewBackground(view, background);
		}

		dialogCancel.setOnClickListener(this);
		dialogOk.setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(true);

		PackageManager pm = activity.getPackageManager();
		Drawable icon = info.loadIcon(pm);
		dialogName.setText(info.loadLabel(pm).toString());
		// setCompoundDrawables, unlike its intrinsic-bounds variant, does not size the drawable,
		// so bounds are set here from the icon's minimum size.
		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
		dialogName.setCompoundDrawables(icon, null, null, null);
		dialog.setContentView(view);
		return dialog;
	}

	public static OpenAppDialog getInstance() {
		if (instance == null) {
			instance = new OpenAppDialog();
		}
		return instance;
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

	}

	/**
	 * Stores the intent used on confirm; a later call replaces it and dismisses the previous
	 * dialog.
	 */
	public void showDialog(Activity activity, ResolveInfo info, Intent intent) {
		dismissDialog();
		// The intent is kept only until the next showDialog replaces it. The OK button always
		// launches the most recent one.
		this.intent = intent;
		this.activity = activity;
		dialog = createDialog(activity, info);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		dismissDialog();
		switch (v.getId()) {
		case R.id.dialog_ok_button:
			if (intent != null) {
				try {
					// Request code -1 asks for no result. startActivityIfNeeded returns false when
					// this activity itself would handle the intent; then nothing starts and no
					// toast appears. An ActivityNotFoundException ends the click with no message.
					if (activity.startActivityIfNeeded(intent, -1)) {
						ToastUtil.showMessage("正在跳转");
					}
				} catch (ActivityNotFoundException ex) {
				}
			}
			break;

		default:
			break;
		}
	}
}
