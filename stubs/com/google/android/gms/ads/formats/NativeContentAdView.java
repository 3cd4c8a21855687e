// Stand-in for Google Mobile Ads' NativeContentAdView: a FrameLayout; setNativeAd makes the set asset views clickable.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public class NativeContentAdView extends AssetsView {
    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setLogoView(View view) {
        icon = view;
    }

    public void setNativeAd(NativeContentAd ad) {
        bind(ad);
    }
}
