// Stand-in for Google Mobile Ads' NativeAppInstallAdView: a FrameLayout; setNativeAd makes the set asset views clickable.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public class NativeAppInstallAdView extends AssetsView {
    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setIconView(View view) {
        icon = view;
    }

    public void setNativeAd(NativeAppInstallAd ad) {
        bind(ad);
    }
}
