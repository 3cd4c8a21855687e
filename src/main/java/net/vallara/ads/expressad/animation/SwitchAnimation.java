package net.vallara.ads.expressad.animation;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

/**
 * A transition in an AcbExpressAdView from the ad shown so far to the next one.
 */
public interface SwitchAnimation {
    /**
     * Moves lastView out (null when nothing was shown yet) and currentView in, both children of
     * expressAdView, then runs onComplete on the main thread.
     */
    void start(AcbExpressAdView expressAdView, View lastView, View currentView, Runnable onComplete);
}
