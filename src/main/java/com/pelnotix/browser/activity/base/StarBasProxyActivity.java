/*
 * Base for page logic that runs inside a StarBasBaseActivity host. It keeps the host and routes
 * content, view lookup, results, activity starts and finishing through it. Every lifecycle hook
 * except onCreate does nothing by default.
 */
package com.pelnotix.browser.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public abstract class StarBasProxyActivity {
	/**
	 * 被代理的Activity对象
	 */
	protected StarBasBaseActivity hostActivity;

	public StarBasProxyActivity(StarBasBaseActivity hostActivity) {
		this.hostActivity = hostActivity;
	}

	public void finishActivity() {
		// Skips finish when there is no host or the host is already finishing.
		if ((this.hostActivity != null) && (!this.hostActivity.isFinishing()))
			this.hostActivity.finish();
	}

	public abstract void onCreate(Bundle savedInstanceState);

	public View findViewById(int id) {
		// Searches the host's window, so views are found only after setContentLayout.
		return this.hostActivity.getWindow().findViewById(id);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean onBackPressed() {
		return true;

	}

	public void onDestroy() {
	}

	public void onResume() {
	}

	public void setContentLayout(int id) {
		this.hostActivity.setContentView(id);
	}

	protected void setResult(int resultCode, Intent data) {
		this.hostActivity.setResult(resultCode, data);
	}

	protected void startActivity(Intent intent) {
		this.hostActivity.startActivity(intent);
	}
}
