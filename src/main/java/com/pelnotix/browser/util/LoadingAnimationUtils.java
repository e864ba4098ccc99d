/*
 * Starts and stops the loading animation resource on any view.
 */
package com.pelnotix.browser.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;

public class LoadingAnimationUtils {


	public static void startLoading(View v){
		Animation rotaAnimation = AnimationUtils.loadAnimation(StarApplication.getInstance(), R.anim.loading_image_view);
		// A linear interpolator keeps the animation at a constant rate until stopLoading clears
		// it.
		rotaAnimation.setInterpolator(new LinearInterpolator());
		v.startAnimation(rotaAnimation);
	}
	
	public static void stopLoading(View v){
		v.clearAnimation();
	}
}
