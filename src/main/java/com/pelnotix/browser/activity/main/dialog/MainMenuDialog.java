/*
 * Shows the browser's bottom-sheet main menu and runs the action for whichever entry is tapped.
 * One shared instance comes from getInstance. showMenu builds the dialog on first use or when a
 * different activity asks, then shows it and paints the night-mode colors. createDialog stores the
 * activity and BrowserController that onClick later needs for bookmarking, night mode, full
 * screen, text size, refresh, exit, settings and sharing through ShareDialog. Every tap closes the
 * menu before its action runs.
 */
package com.pelnotix.browser.activity.main.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.activity.childs.down.DownloadActivity;
import com.pelnotix.browser.activity.childs.setting.HistoryCollectionActivity;
import com.pelnotix.browser.activity.childs.setting.SettingActivity;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.config.SettingsHelper;
import com.pelnotix.browser.history.db.Bookmark;
import com.pelnotix.browser.launcher.ActivityLauncher;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.data.bookmark.BookmarkDao;
import com.pelnotix.browser.util.ToastUtil;
import com.pelnotix.browser.util.ViewUtils;
import com.pelnotix.browser.view.dialog.ChoiceDialog;

/**
 * 主页菜单dialog
 */
public class MainMenuDialog implements View.OnClickListener {

	/**
	 * Owner activity, set in createDialog. onClick launches child screens and follow-up dialogs
	 * from it.
	 */
	private Activity activity;
	private Dialog dialog;

	/**
	 * Created on the first getInstance call and never cleared here, so the last dialog, activity
	 * and controller stay referenced through it.
	 */
	private static MainMenuDialog instance;

	private TextView icon1, icon2, icon3, icon4, icon21, icon22, icon23, icon24;
	private TextView icon1Text, icon2Text, icon3Text, icon4Text, icon21Text, icon22Text, icon23Text, icon24Text;
	/**
	 * Root panel; updateNightMode swaps its background between the night and day colors.
	 */
	private View layoutAll;

	public static MainMenuDialog getInstance() {
		if (instance == null) {
			instance = new MainMenuDialog();
		}
		return instance;
	}

	/**
	 * Builds a new dialog and records it, the activity and the controller in the fields. It wires
	 * every menu entry plus share, cancel and settings to onClick; cancel has no case there, so a
	 * tap on it only closes the menu.
	 */
	private Dialog createDialog(Activity activity, BrowserController controller) {
		dialog = new Dialog(activity, R.style.MMTheme_DataSheet);

		this.controller = controller;
		this.activity = activity;
		dialog.setOwnerActivity(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_main_acitivty_menu, null);
		// A minimum far wider than any screen makes the sheet stretch to the full window width
		// instead of wrapping its content.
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
		view.findViewById(R.id.textview_share).setOnClickListener(this);
		view.findViewById(R.id.textview_cancel).setOnClickListener(this);
		view.findViewById(R.id.textview_set).setOnClickListener(this);
		// Anchors the window to the bottom of the screen; onWindowAttributesChanged pushes the
		// changed attributes to the dialog's window.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);

		// The root must be focusable to receive key events. The listener then closes the menu when
		// the hardware menu key is pressed while it is open; other keys return false and pass
		// through.
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (((keyCode == KeyEvent.KEYCODE_MENU)) && dialog.isShowing()) {
					dialog.dismiss();
					return true;
				} else {
					return false;
				}
			}
		});

		return dialog;
	}

	/**
	 * Controller of the browser that opened the menu, set in createDialog; onClick reaches the tab
	 * manager and the browser activity through it.
	 */
	private BrowserController controller;

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

	}

	/**
	 * Repaints the night-mode entry's icon and label and the panel background from
	 * NightModeHelper's global state. It uses views found by createDialog, so it can only run
	 * after a dialog has been built.
	 */
	private void updateNightMode() {
		if (NightModeHelper.isNightMode()) {
			icon3.setBackgroundResource(R.mipmap.main_menu_mode_day_night);
			icon3Text.setTextColor(ViewUtils.getColor(R.color.night_mode_blue));
			layoutAll.setBackgroundResource(R.color.night_mode_on_bg);
		} else {
			icon3.setBackgroundResource(R.mipmap.main_menu_mode_day);
			icon3Text.setTextColor(ViewUtils.getColor(R.color.menu_text_default));
			layoutAll.setBackgroundResource(R.color.night_mode_off_bg);
		}
	}

	public void showMenu(Activity activity, BrowserController controller) {
		// Rebuilds when no dialog exists yet or when the caller differs from the cached dialog's
		// owner, so the menu never opens on another activity's window. Otherwise the same dialog
		// and fields are reused.
		if (dialog == null || activity != dialog.getOwnerActivity()) {
			dialog = createDialog(activity, controller);
		}
		// Night mode is reapplied on each show because the setting may have changed since the
		// dialog was built.
		if (!dialog.isShowing()) {
			dialog.show();
			updateNightMode();
		}
	}

	@Override
	public void onClick(View v) {
		// Closing first means the menu is gone before any screen or follow-up dialog opens.
		dismissDialog();
		switch (v.getId()) {
		case R.id.textView_layout1:
			ActivityLauncher.getInstance().launch(activity, HistoryCollectionActivity.class);
			break;
		case R.id.textView_layout2:
			BookmarkDao bookmarkDao = DataManager.getInstance().getBookmarks();
			BrowserTab tab = controller.getTabManager().getCurrentTab();
			// Nothing is saved when there is no bookmark store or no open tab. The built-in start
			// page is also skipped, so it never becomes a bookmark.
			if (bookmarkDao != null && tab != null) {
				String url = tab.getUrl();
				if (!"file:///android_asset/index.html".equals(url)) {
					Bookmark bookmark = new Bookmark();
					bookmark.setTitle(tab.getTitle());
					bookmark.setUrl(tab.getUrl());
					bookmark.setFavicon(tab.getFavicon());
					// The toast treats a false result from add as an already saved entry and a
					// true result as success.
					boolean addBookmarkSuc = bookmarkDao.add(bookmark);
					ToastUtil.showMessage(addBookmarkSuc ? "添加收藏成功" : "已有此收藏");
				}
			}
			break;
		case R.id.textView_layout3:
			// Flips the stored flag, tells the controller to apply the new mode to the pages, then
			// repaints this menu so it matches on the next show.
			boolean isOn = NightModeHelper.isNightMode();
			NightModeHelper.setNightMode(!isOn);
			controller.applyNightMode(!isOn);
			updateNightMode();
			break;
		case R.id.textView_layout4:
			controller.setFullScreen(true);
			break;
		case R.id.textView_layout21:
			ActivityLauncher.getInstance().launch(activity, DownloadActivity.class);

			break;
		case R.id.textView_layout22:
			String[] textSizeNames = activity.getResources().getStringArray(R.array.webview_text_size_names);
			// Lists the text size names with the current one preselected. Picking an entry stores
			// its index and reapplies settings to every tab, not just the current one.
			ChoiceDialog.show(activity, textSizeNames, SettingsHelper.getTextSizeName(), new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SettingsHelper.selectTextSize(position);
					controller.getTabManager().applySettingsToAll();
				}

			});

			break;
		case R.id.textView_layout23:
			BrowserTab currentTab = controller.getTabManager().getCurrentTab();
			if (currentTab != null) {
				currentTab.refresh();
			}
			break;
		case R.id.textView_layout24:

			// Finishes the controller's activity, which closes the browser screen itself rather
			// than only this menu.
			controller.getActivity().finish();

			break;
		case R.id.textview_set:
			ActivityLauncher.getInstance().launch(activity, SettingActivity.class);
			break;

		case R.id.textview_share:
			BrowserTab sharedTab = controller.getTabManager().getCurrentTab();
			StarApplication app = StarApplication.getInstance();
			String title = app.getResources().getString(R.string.app_name);
			// Builds a recommendation line from the tab title in brackets, then the URL when there
			// is one, then a signature line with the app name. With no current tab the brackets
			// are empty and no URL is appended.
			String info = "推荐【" + (null != sharedTab ? sharedTab.getTitle() : "") + "】";
			if (null != sharedTab && !TextUtils.isEmpty(sharedTab.getUrl())) {
				info += sharedTab.getUrl();
			}
			// Uses ShareDialog's text mode; the menu was already dismissed at the top of onClick.
			ShareDialog.getInstance().share(activity, info + "\n—来自@" + title);

			break;
		default:
			break;
		}
	}
}
