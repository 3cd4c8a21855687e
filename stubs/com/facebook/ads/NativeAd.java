// Stand-in for Facebook Audience Network's NativeAd. loadAd fills or fails by AdError.check (empty id, no network,
// "nofill" in id); texts derive from the id, icon/cover URLs (base/<id>/icon.png, cover.png) only after setImageBaseUrl(base).
package com.facebook.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * Unlike the Audience Network SDK, the cache flags are stored but never read, so no media is
 * fetched. Registering views before a fill does nothing. After a fill, the first registration
 * posts onLoggingImpression at once, whether or not the view is on screen, and later registrations
 * never log again. destroy() also unregisters views and clears the icon and cover, so both getters
 * return null afterwards.
 */
public class NativeAd implements Ad {
    private static String imageBaseUrl;

    private final Context context;
    private final String placementId;
    private final List<View> registered = new ArrayList<>();
    private AdListener listener;
    private EnumSet<MediaCacheFlag> cacheFlags;
    private boolean filled;
    private boolean destroyed;
    private boolean impressionLogged;
    private Image icon;
    private Image cover;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public static void setImageBaseUrl(String baseUrl) {
        imageBaseUrl = baseUrl;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(EnumSet<MediaCacheFlag> flags) {
        cacheFlags = flags.clone();
        final AdError error = AdError.check(context, placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            filled = !destroyed && error == null;
            if (filled && imageBaseUrl != null) {
                String base = imageBaseUrl + "/" + Uri.encode(placementId) + "/";
                icon = new Image(base + "icon.png");
                cover = new Image(base + "cover.png");
            }
            if (listener != null && filled) {
                listener.onAdLoaded(this);
            } else if (listener != null) {
                listener.onError(this, error);
            }
        });
    }

    public String getAdTitle() {
        return filled ? "Ad " + placementId : null;
    }

    public String getAdSubtitle() {
        return filled ? "From " + placementId : null;
    }

    public String getAdBody() {
        return filled ? "About " + placementId : null;
    }

    public String getAdCallToAction() {
        return filled ? "Open " + placementId : null;
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return cover;
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        if (!filled) {
            return;
        }
        unregisterView();
        for (View v : clickableViews) {
            v.setOnClickListener(clicked -> fire(l -> l.onAdClicked(this)));
            registered.add(v);
        }
        if (!impressionLogged) {
            impressionLogged = true;
            fire(l -> l.onLoggingImpression(this));
        }
    }

    public void unregisterView() {
        for (View v : registered) {
            v.setOnClickListener(null);
        }
        registered.clear();
    }

    public void destroy() {
        unregisterView();
        destroyed = true;
        filled = false;
        listener = null;
        icon = null;
        cover = null;
    }

    private void fire(Consumer<AdListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                event.accept(listener);
            }
        });
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public enum MediaCacheFlag {
        NONE, IMAGE, VIDEO
    }
}
