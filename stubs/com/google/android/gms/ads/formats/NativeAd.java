// Stand-in for Google Mobile Ads' native ad base: texts derived from the ad unit id; icon/image URLs
// (base/<id>/icon.png, base/<id>/image.png) only after setImageBaseUrl(base). Clicks on bound views report to the loader's AdListener.
package com.google.android.gms.ads.formats;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.List;

/**
 * getImages returns the ad's own list, which stays empty when no base URL was set. destroy() only
 * detaches the listener, so later clicks report nothing while the text and image getters keep
 * answering.
 */
public abstract class NativeAd {
    private static String imageBaseUrl;

    private final String adUnitId;
    private final Image icon;
    private final List<Image> images = new ArrayList<>();
    private final VideoController videoController = new VideoController();
    private AdListener listener;

    NativeAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
        String base = imageBaseUrl;
        icon = base == null ? null : new Image(Uri.parse(base + "/" + Uri.encode(adUnitId) + "/icon.png"));
        if (base != null) {
            images.add(new Image(Uri.parse(base + "/" + Uri.encode(adUnitId) + "/image.png")));
        }
    }

    public static void setImageBaseUrl(String baseUrl) {
        imageBaseUrl = baseUrl;
    }

    public CharSequence getHeadline() {
        return "Ad " + adUnitId;
    }

    public CharSequence getBody() {
        return "About " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Open " + adUnitId;
    }

    public List<Image> getImages() {
        return images;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void destroy() {
        listener = null;
    }

    Image icon() {
        return icon;
    }

    void reportClick() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdClicked();
                listener.onAdOpened();
            }
        });
    }

    public static class Image {
        private final Uri uri;

        Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
