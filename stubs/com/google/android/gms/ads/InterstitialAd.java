// Stand-in for Google Mobile Ads' InterstitialAd. loadAd fills or fails by AdRequest.loadError: empty id ->
// INVALID_REQUEST, no network -> NETWORK_ERROR, id containing "nofill" -> NO_FILL; an id containing "noanswer"
// is a server that never answers. Person: click(), close().
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * With no ad unit id set, loadAd reports INVALID_REQUEST to the listener instead of throwing
 * IllegalStateException as Google Mobile Ads does. The AdRequest is never read, and show() draws
 * nothing; it only posts onAdOpened.
 */
public class InterstitialAd {
    private static InterstitialAd shown;

    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public static InterstitialAd shown() {
        return shown;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId != null && adUnitId.contains("noanswer")) {
            return;
        }
        final int error = AdRequest.loadError(context, adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = error < 0;
            if (listener != null && loaded) {
                listener.onAdLoaded();
            } else if (listener != null) {
                listener.onAdFailedToLoad(error);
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
            fire(AdListener::onAdOpened);
        }
    }

    public void click() {
        if (shown == this) {
            fire(AdListener::onAdLeftApplication);
        }
    }

    public void close() {
        if (shown == this) {
            shown = null;
            fire(AdListener::onAdClosed);
        }
    }

    private void fire(Consumer<AdListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                event.accept(listener);
            }
        });
    }
}
