/*
 * Small view helpers. They fetch resources through the overload that matches the API level, set
 * compound drawables with explicit bounds, hit-test screen points and make random opaque colors.
 */
package com.pelnotix.browser.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.pelnotix.browser.StarApplication;

import java.util.Random;

/**
 * Helper methods for {@link android.view.View}s.
 */
public class ViewUtils {

    /**
     * 获得随机颜色
     */
    public static int randomColor(){
        Random random = new Random();
        // Yields an RGB value from 0 to 0xfffffe, and OR-ing 0xff000000 forces full alpha; e.g.
        // 0x336699 becomes 0xff336699.
        int color = random.nextInt(0xffffff);
        color |= 0xff000000;
 		return color;
    }
    
    public static Drawable getDrawable(int resId){
    	Drawable drawable;
    	// API 21 and later use the overload that takes a theme, passed here as null.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		drawable = StarApplication.getInstance().getResources().getDrawable(resId, null);
    	}else {
			drawable= StarApplication.getInstance().getResources().getDrawable(resId);
		}
    	return drawable;
    }

	public static void setViewBackground(View v, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(drawable);
		} else {
			v.setBackgroundDrawable(drawable);
		}
	}
	
	public static void setDrawableLeftScaled(TextView tv,int resId,float factor){
		Drawable drawable = getDrawable(resId);
		// Scales the drawable's minimum size and truncates: 48 by 48 with factor 0.3 gives 14 by
		// 14.
		setDrawableLeft(tv, resId,
				(int) (drawable.getMinimumWidth() * factor),
				(int) (drawable.getMinimumHeight() * factor));
	}
	
	public static void setDrawableLeft(TextView tv,int resId,int width,int height){
		Drawable drawable = getDrawable(resId);
		LogUtils.logDebug("DLEft", "drawable.getMinimumWidth()=" + drawable.getMinimumWidth());
		
        // setCompoundDrawables draws with the drawable's own bounds, so they are set first, in
        // pixels.
        drawable.setBounds( 0, 0,
        		 width,
        		 height);
		tv.setCompoundDrawables( drawable, null , null, null );
	}

	public static boolean isPointInView(View view, float x, float y) {
		boolean val = false;
		if (view != null) {
			int[] loc = new int[2];
			view.getLocationOnScreen(loc);
			// Compares against on-screen coordinates with strict bounds, so x and y must be raw
			// screen positions and the edges count as outside; a 50 by 30 view at 100,200 accepts
			// x strictly between 100 and 150.
			if (x > loc[0] && x < loc[0] + view.getWidth() &&

			y > loc[1] && y < loc[1] + view.getHeight()) {
				val = true;
			}
		}
		return val;
	}

    
    @SuppressWarnings("deprecation")
	public static int getColor(int resId){
    	int result;
    	 // API 23 and later take a theme argument, passed here as null.
    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		 result = StarApplication.getInstance().getResources().getColor(resId,null);
         } else {
        	 result = StarApplication.getInstance().getResources().getColor(resId);
         }   
    	return result;
    }
    
}
