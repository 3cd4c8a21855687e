/*
 * Cross-fades between two ads over half a second: one animator drives the incoming view's alpha
 * from 0 to 1 and, if there is an outgoing view, its alpha from 1 to 0. When the animator ends, it
 * runs the completion callback.
 */
package net.vallara.ads.expressad.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

/**
 * Cross-fade: the new ad fades in while the old one fades out.
 */
public class SwitchAnimationOne implements SwitchAnimation {
    static final long DURATION_MS = 500;

    @Override
    public void start(AcbExpressAdView expressAdView, final View lastView, final View currentView, final Runnable onComplete) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Both alphas come from the same fraction, so at 250 ms of 500 both views sit at
                // 0.5.
                float fraction = animation.getAnimatedFraction();
                currentView.setAlpha(fraction);
                if (lastView != null) {
                    lastView.setAlpha(1f - fraction);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs when the animator is ended early, since end() fires onAnimationEnd
                // too.
                onComplete.run();
            }
        });
        animator.start();
    }
}
