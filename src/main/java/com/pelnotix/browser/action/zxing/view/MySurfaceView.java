/*
 * A SurfaceView subclass that only passes its constructor arguments up to SurfaceView and adds no
 * behavior of its own.
 */
package com.pelnotix.browser.action.zxing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class MySurfaceView extends SurfaceView {
	public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
}
