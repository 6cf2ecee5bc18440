/*
 * Shows and hides a view by scale. Showing a hidden view starts it at scale zero, makes it visible
 * and grows it to full size. Hiding shrinks it to zero and applies the requested visibility only
 * in the end action.
 */
package com.obdaro.android.tools.view;

import android.view.View;

/**
 * Scales a view in when it becomes visible, and out before it is hidden.
 */
public class ScaleVisibilityAnimator {
    private final View view;

    public ScaleVisibilityAnimator(View view) {
        this.view = view;
    }

    public void setVisibility(final int visibility) {
        // Cancelling first means that if a show arrives during a hide, the hide's end action
        // cannot hide the view afterwards, since a cancelled animation does not run its end
        // action.
        view.animate().cancel();
        if (visibility == View.VISIBLE) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setScaleX(0f);
                view.setScaleY(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().scaleX(1f).scaleY(1f);
        } else {
            view.animate().scaleX(0f).scaleY(0f).withEndAction(() -> view.setVisibility(visibility));
        }
    }
}
