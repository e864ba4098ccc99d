package com.pelnotix.browser.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Builds the animations that slide the bottom bar in from, and out to, the bottom edge.
 * Each call returns a new animation, so one running animation is never restarted by another view.
 */
public class AnimationProvider {

    /**
     * Show and hide both take 250 ms.
     */
    private static final long DURATION = 250;

    private static AnimationProvider instance;

    private AnimationProvider() {
    }

    public static AnimationProvider getInstance() {
        if (instance == null) {
            instance = new AnimationProvider();
        }
        return instance;
    }

    /**
     * Slides the view up from one own height below its place into its place.
     */
    public Animation getShowAnimation() {
        // With RELATIVE_TO_SELF, 1f means one full view height, so the view starts just below its
        // place and, when it sits at the bottom edge, off screen.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(DURATION);
        // It decelerates on the way in so the bar settles into place, and accelerates on the way
        // out so it leaves quickly.
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    /**
     * Slides the view down from its place until it is one own height below it.
     */
    public Animation getHideAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setDuration(DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}
