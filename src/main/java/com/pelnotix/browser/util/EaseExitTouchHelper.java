/*
 * Finishes an activity on a left-to-right fling. attach must run before handleTouchEvent, because
 * it stores the activity and creates the GestureDetector that feeds the callbacks below. Every
 * callback returns false, so no event is reported as consumed.
 */
package com.pelnotix.browser.util;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class EaseExitTouchHelper implements GestureDetector.OnGestureListener{
	private Activity activity;
	private GestureDetector gestureDetector;
	public EaseExitTouchHelper() {
		super();
	}
	public void attach(Activity activity){
		this.activity = activity;
		gestureDetector = new GestureDetector(this);
	}
	
	public boolean handleTouchEvent(MotionEvent event){
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Measured in pixels along x; with a velocity threshold of 0, any nonzero horizontal speed
	 * passes.
	 */
	private int minFlingDistance = 120;
	private int minFlingVelocity = 0;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d("EaseExitTouchHelper", "e2.getX()=" + e2.getX() + " e1.getX()=" + e1.getX() +" velocityX=" + velocityX);
        // Needs rightward travel over 120 px that also exceeds the vertical travel: x moving from
        // 100 to 260 with y moving 40 finishes, while x moving 100 does not.
        if ( e2.getX() - e1.getX() > minFlingDistance && Math.abs( e2.getX() - e1.getX() ) > Math.abs( e2.getY() - e1.getY() ) && Math.abs( velocityX ) > minFlingVelocity) { 
        	activity.finish();
        }
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
