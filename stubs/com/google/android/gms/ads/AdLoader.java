// Stand-in for Google Mobile Ads' native AdLoader. Fails as AdRequest.loadError says, or INVALID_REQUEST with no
// format asked for; else fills a content ad if only that is asked for or the id contains "content", else an app-install ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
    private final Builder b;

    private AdLoader(Builder builder) {
        b = builder;
    }

    public void loadAd(AdRequest request) {
        int error = AdRequest.loadError(b.context, b.adUnitId);
        if (error < 0 && b.appInstall == null && b.content == null) {
            error = AdRequest.ERROR_CODE_INVALID_REQUEST;
        }
        final int result = error;
        final boolean content = b.content != null && (b.appInstall == null || b.adUnitId.contains("content"));
        final AdListener listener = b.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result >= 0) {
                if (listener != null) {
                    listener.onAdFailedToLoad(result);
                }
            } else if (content) {
                b.content.onContentAdLoaded(new NativeContentAd(b.adUnitId, listener));
            } else {
                b.appInstall.onAppInstallAdLoaded(new NativeAppInstallAd(b.adUnitId, listener));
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
