// Stand-in for Google Mobile Ads' content native ad; content rules are in NativeAd.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeContentAd extends NativeAd {
    public NativeContentAd(String adUnitId, AdListener listener) {
        super(adUnitId, listener);
    }

    public Image getLogo() {
        return icon();
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
