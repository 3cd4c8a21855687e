// Stand-in for Google Mobile Ads' rewarded video ad. loadAd fills or fails by AdRequest.loadError: empty id ->
// INVALID_REQUEST, no network -> NETWORK_ERROR, id containing "nofill" -> NO_FILL. Person: click(), watchToEnd(), close().
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import java.util.function.Consumer;

/**
 * The AdRequest is never read, and show() draws nothing, unlike Google Mobile Ads; it only posts
 * opened then started. onRewarded comes only from watchToEnd(). destroy(context) clears the loaded
 * and shown state but keeps the listener.
 */
public class RewardedVideoAd {
    private static RewardedVideoAd shown;

    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public static RewardedVideoAd shown() {
        return shown;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final int error = AdRequest.loadError(context, adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = error < 0;
            if (listener != null && loaded) {
                listener.onRewardedVideoAdLoaded();
            } else if (listener != null) {
                listener.onRewardedVideoAdFailedToLoad(error);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            shown = this;
            fire(l -> {
                l.onRewardedVideoAdOpened();
                l.onRewardedVideoStarted();
            });
        }
    }

    public void destroy(Context context) {
        loaded = false;
        if (shown == this) {
            shown = null;
        }
    }

    public void click() {
        if (shown == this) {
            fire(RewardedVideoAdListener::onRewardedVideoAdLeftApplication);
        }
    }

    public void watchToEnd() {
        if (shown == this) {
            fire(l -> l.onRewarded(new RewardItem()));
        }
    }

    public void close() {
        if (shown == this) {
            shown = null;
            fire(RewardedVideoAdListener::onRewardedVideoAdClosed);
        }
    }

    private void fire(Consumer<RewardedVideoAdListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                event.accept(listener);
            }
        });
    }
}
