/*
 * Slides the incoming ad in from the right edge while the outgoing one moves left by the same
 * distance, over half a second. When the animator ends, it runs the completion callback.
 */
package net.vallara.ads.expressad.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

/**
 * Slide: the new ad pushes the old one out to the left, coming in from the right edge of the
 * express ad view.
 */
public class SwitchAnimationTwo implements SwitchAnimation {
    static final long DURATION_MS = 500;

    @Override
    public void start(final AcbExpressAdView expressAdView, final View lastView, final View currentView, final Runnable onComplete) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The width is read on every frame, so a resize during the slide is followed. With
                // a width of 400 px and fraction 0.25 the offset is 100, the new view sits at 300
                // and the old one at -100.
                float offset = expressAdView.getWidth() * animation.getAnimatedFraction();
                currentView.setTranslationX(expressAdView.getWidth() - offset);
                if (lastView != null) {
                    lastView.setTranslationX(-offset);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onComplete.run();
            }
        });
        animator.start();
    }
}
