/*
 * CoordinatorLayout behavior that moves a LinearLayout up to follow a Snackbar as it shows and
 * hides.
 */
package com.cyvetix.audioconverter;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FabBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    public FabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
        // The offset is the snackbar's translation minus its height, capped at 0 so the child only
        // moves up. For example, a 144 px snackbar at translation 0 lifts the child 144 px; slid
        // fully down (translation 144), it leaves the child at 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
