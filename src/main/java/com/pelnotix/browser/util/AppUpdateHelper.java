/*
 * Checks a remote JSON descriptor for a newer build, offers it in a dialog, and queues its
 * download; it also tracks calendar days in preferences. checkUpdate fetches asynchronously
 * through Retrofit, parses the reply with WeatherParser.parseAppUpdate and compares its version
 * code with SystemHelper's. Only a higher remote code opens the dialog, whose confirm button
 * builds a DownloadTask for DownloadDao. The day helpers share one day number, whole days since
 * the epoch, stored through PrefsHelper.
 */
package com.pelnotix.browser.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.pelnotix.browser.action.weather.WeatherParser;
import com.pelnotix.browser.activity.childs.down.DownloadTask;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.download.db.DownloadDao;
import com.pelnotix.browser.download.DownloadManager;
import com.pelnotix.browser.network.ApiDefinitions;
import com.pelnotix.browser.network.RetrofitClient;
import com.pelnotix.browser.util.file.FileUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUpdateHelper {
	
	/**
	 * Parsed from the descriptor; packageName also serves as the download file name, and fileSize
	 * is text that becomes the task's content length.
	 */
	public static class UpdateInfo{
		public String label;
		public String packageName;
		public int versionCode;
		public String versionName;
		public String description;
		public String downloadUrl;
		public String fileSize;
	}
	
	/**
	 * showLatestInfoWhenNoUpdate controls only the up-to-date and failure toasts; an available
	 * update shows the dialog either way.
	 */
	public static void checkUpdate(final Activity activity, final boolean showLatestInfoWhenNoUpdate){
		ApiDefinitions.AppsJsonService appsJsonService =  RetrofitClient.getInstance().createService(ApiDefinitions.AppsJsonService.class, "https://raw.githubusercontent.com/example-user/AppsJson/master/StarFish/");
		Call<ResponseBody> call = appsJsonService.getAppInfo();
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.isSuccessful()) {
					String resultData;
					try {
						resultData = response.body().string();
						LogUtils.logDebug("AppCheckUpdateHelper", "resultData=" + resultData);
						// An empty body ends the check without any toast, even when feedback was
						// requested.
						if(!TextUtils.isEmpty(resultData)){
							UpdateInfo updateInfo = WeatherParser.parseAppUpdate(resultData);
							int currVersionCode = SystemHelper.getInstance().getVersionCode();
							if(updateInfo!=null && (currVersionCode<updateInfo.versionCode)){
								showUpdateDialog(activity, updateInfo);
							}else{
								if(showLatestInfoWhenNoUpdate){
									ToastUtil.showMessage("已是最新版本");
								}
							}
						}
					} catch (Exception e) {
						// Reached when reading or parsing the body throws.
						e.printStackTrace();
						if(showLatestInfoWhenNoUpdate){
							ToastUtil.showMessage("检查更新失败");
						}
					}
				}
			}
			// A transport failure, like a non-successful HTTP status above, shows nothing.
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
			}
		});
	}
	
	private static void showUpdateDialog(Activity activity, final UpdateInfo updateInfo) {
		DialogUtils.showUpdateDialog(activity, updateInfo.description, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs after DialogUtils has already dismissed the dialog; with no DAO nothing is
				// queued.
				DownloadDao dao = DataManager.getInstance().getDownloads();
				if (dao != null) {
					DownloadTask existingTask = dao.getDownloadByFileName(updateInfo.packageName);
					DownloadTask task = new DownloadTask();
					// If a stored task with the same file name has a path, the new task gets the
					// next file number, e.g. 2 becomes 3; otherwise numbering starts at 0.
					if (existingTask != null && !TextUtils.isEmpty(existingTask.getFilePath())) {
						// The version name is not stored, so a stored task's is null.
						if (updateInfo.versionName.equals(existingTask.getVersionName())) {
							task.setFileNameNo(existingTask.getFileNameNo() + 1);
						} else {
							task.setFileNameNo(existingTask.getFileNameNo() + 1);
						}
					} else {
						task.setFileNameNo(0);
					}
					task.setFileName(updateInfo.packageName);
					task.setUrl(updateInfo.downloadUrl);
					task.setPackageName(updateInfo.packageName);
					task.setVersionName(updateInfo.versionName);
					task.setDescription(updateInfo.description);
					task.setMimeType("application/vnd.android.package-archive");
					try {
						task.setContentLength(Long.parseLong(updateInfo.fileSize));
					} catch (NumberFormatException e) {
						// An absent or non-numeric size leaves the length unknown.
						task.setContentLength(0);
					}
					task.setDownType(2);
					task.setCreateTime(System.currentTimeMillis());
					task.setFilePath(FileUtil.getDownloadDir());

					// The download starts here only when the task was added and Wi-Fi is
					// connected; otherwise this method starts nothing.
					if (dao.addDownload(task)) {
						// 开始下载任务
						if (NetworkStateMonitor.isWifiConnected()) {
							DownloadManager.getInstance().startDownloads();
						}
					}
				}
			}
		});
	}

	/**
	 * Counts whole days since the epoch by integer division by 86,400,000 ms, so the day changes
	 * at UTC midnight; e.g. 1,700,000,000,000 ms gives day 19675.
	 */
	private static long getCurrentDay(){
		return System.currentTimeMillis()/ (1000 * 60 * 60 * 24);
	}
	private static long getFirstOpenDay(){
		// The first call ever stores today and sets the flag; later calls return that stored day.
		boolean isOpenFrist = PrefsHelper.getBoolean("isOpenFrist", false);
		if (!isOpenFrist) {
			PrefsHelper.putLong("OpenFrist_days", getCurrentDay());
			PrefsHelper.putBoolean("isOpenFrist", true);
		}
		return PrefsHelper.getLong("OpenFrist_days", 0);
	}
	// True while the current day is the day the app was first opened.
	public static boolean isOpenedToday() {
		// The call also records today as the first-open day if none is stored yet, so the very
		// first call returns true.
		return getCurrentDay() - getFirstOpenDay() < 1;
	}
	
	private static final String KEY_LASTTODAYDAYS = "lastTodayDays";
	/**
	 * Stores today on every call, so a second call on the same day returns false; with nothing
	 * stored, the default 0 makes the first call true.
	 */
	public static boolean hasDayChanged() {
		long nowDays = getCurrentDay();
		long lastDays = PrefsHelper.getLong(KEY_LASTTODAYDAYS, 0);
		boolean dayChange =nowDays > lastDays;
		PrefsHelper.putLong(KEY_LASTTODAYDAYS, nowDays);
		return dayChange;
	}
}
