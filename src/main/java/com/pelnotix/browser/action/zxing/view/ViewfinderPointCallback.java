package com.pelnotix.browser.action.zxing.view;

import com.a.b.o;
import com.a.b.p;

/**
 * Passes each candidate point from the decoder straight to the viewfinder view.
 */
public final class ViewfinderPointCallback implements p {

    private final ViewfinderView viewfinder;

    public ViewfinderPointCallback(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void a(o point) {
        viewfinder.addPossibleResultPoint(point);
    }

}
