/*
 * Hosts a page whose logic lives in a StarBasProxyActivity subclass. onCreate reads a class name
 * from the launching Intent's ActivityLauncher.EXTRA_CLASS_PATH extra. It builds that class by
 * reflection, with this activity as the only constructor argument, then forwards create, resume,
 * result, back and destroy calls to it. Touch events go to an EaseExitTouchHelper attached in
 * onCreate.
 */
package com.pelnotix.browser.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.pelnotix.browser.launcher.ActivityLauncher;
import com.pelnotix.browser.util.EaseExitTouchHelper;
import com.pelnotix.browser.util.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class StarBasBaseActivity extends Activity {
	private StarBasProxyActivity proxy;

	private boolean touchEnabled = true;

	private EaseExitTouchHelper touchHandler;

	/**
	 * Returns null when the class is missing, has no public constructor taking exactly
	 * StarBasBaseActivity, or fails to instantiate; each of these exceptions is only printed.
	 */
	private StarBasProxyActivity createProxy(String clazzPath) {
		LogUtils.logDebug("StarBasBaseActivity", "clazzPath=" + clazzPath);

		StarBasProxyActivity proxy = null;
		try {
			LogUtils.logDebug("StarBasBaseActivity", "clazzPath=step1");
			Class<?> clazz = Class.forName(clazzPath);
			LogUtils.logDebug("StarBasBaseActivity", "clazzPath=step2");
			Constructor<?> constructor = clazz.getConstructor(new Class<?>[] {
					StarBasBaseActivity.class
					});
			LogUtils.logDebug("StarBasBaseActivity", "clazzPath=step3");
			proxy = (StarBasProxyActivity) constructor.newInstance(this);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return proxy;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		proxy.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The proxy sees the back press first; its boolean result is not read, and super then
		// handles the press as usual.
		proxy.onBackPressed();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is attached before the class path check, so it exists even when the activity
		// finishes at once.
		touchHandler = new EaseExitTouchHelper();
		touchHandler.attach(this);

		String clazzPath = getIntent().getStringExtra(
				ActivityLauncher.EXTRA_CLASS_PATH);
		// With no class path there is no page to build: the host closes at once.
		if (TextUtils.isEmpty(clazzPath)) {
			finish();
			return;
		}

		proxy = createProxy(clazzPath);
		proxy.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// proxy is still null when onCreate returned early or reflection failed.
		if (proxy != null) {
			proxy.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		proxy.onResume();
	}

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // touchEnabled is not changed in this class, so each touch event goes to the helper and the
    // helper's result is returned.
    if (touchEnabled) {
      return this.touchHandler.handleTouchEvent(event);
    }
    return super.onTouchEvent(event);
  }
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

}
