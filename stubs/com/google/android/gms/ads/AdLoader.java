// Stand-in for Google Mobile Ads' native AdLoader. Fails as AdRequest.loadError says, or INVALID_REQUEST with no
// format asked for; else fills a content ad if only that is asked for or the id contains "content", else an app-install ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * The AdRequest passed to loadAd is never read, so test devices and content URLs set on it have no
 * effect. The built ad keeps the AdListener, so clicks on its bound views report to that listener.
 */
public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        int error = AdRequest.loadError(builder.context, builder.adUnitId);
        if (error < 0 && builder.appInstall == null && builder.content == null) {
            error = AdRequest.ERROR_CODE_INVALID_REQUEST;
        }
        final int result = error;
        final boolean content = builder.content != null && (builder.appInstall == null || builder.adUnitId.contains("content"));
        final AdListener listener = builder.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result >= 0) {
                if (listener != null) {
                    listener.onAdFailedToLoad(result);
                }
            } else if (content) {
                builder.content.onContentAdLoaded(new NativeContentAd(builder.adUnitId, listener));
            } else {
                builder.appInstall.onAppInstallAdLoaded(new NativeAppInstallAd(builder.adUnitId, listener));
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstall;
        private NativeContentAd.OnContentAdLoadedListener content;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstall = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            content = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
