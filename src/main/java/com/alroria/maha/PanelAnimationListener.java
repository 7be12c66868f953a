/*
 * Implements Animation.AnimationListener with three empty callbacks. The SlidingPanel it holds is
 * never read by any of them.
 */
package com.alroria.maha;

import android.view.animation.Animation;

/**
 * The listener SlidingPanel keeps for its fade animation. It holds the panel; the panel never
 * starts the animation or attaches the listener, so the callbacks do nothing.
 */
final class PanelAnimationListener implements Animation.AnimationListener {
    final SlidingPanel panel;

    PanelAnimationListener(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }
}
