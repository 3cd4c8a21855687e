// Stand-in for Facebook Audience Network's InterstitialAd. loadAd fills or fails by AdError.check: empty id ->
// INVALID_REQUEST, no network -> NETWORK_ERROR, id containing "nofill" -> NO_FILL. Person: click(), close().
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Nothing is drawn here, unlike the Audience Network SDK's full-screen ad: show() posts
 * onInterstitialDisplayed then onLoggingImpression, and click() and close() act only on the one
 * instance held in the static shown field.
 */
public class InterstitialAd implements Ad {
    private static InterstitialAd shown;

    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public static InterstitialAd shown() {
        return shown;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdError error = AdError.check(context, placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = !destroyed && error == null;
            if (listener != null && loaded) {
                listener.onAdLoaded(this);
            } else if (listener != null) {
                listener.onError(this, error);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        shown = this;
        fire(l -> {
            l.onInterstitialDisplayed(this);
            l.onLoggingImpression(this);
        });
        return true;
    }

    public void click() {
        if (shown == this) {
            fire(l -> l.onAdClicked(this));
        }
    }

    public void close() {
        if (shown == this) {
            shown = null;
            fire(l -> l.onInterstitialDismissed(this));
        }
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
        if (shown == this) {
            shown = null;
        }
    }

    private void fire(Consumer<InterstitialAdListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                event.accept(listener);
            }
        });
    }
}
