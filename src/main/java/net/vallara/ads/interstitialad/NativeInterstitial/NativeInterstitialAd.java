package net.vallara.ads.interstitialad.NativeInterstitial;

import android.app.Activity;
import android.view.View;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.expressad.nativead.NativeExpressAd;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;

/**
 * A native ad shown full screen as an interstitial, with the call-to-action flash of its
 * placement's "flashButton" options. Its content is the AcbContentLayout set for the placement
 * with setCustomLayout, else the placement's express theme or the built-in native layout.
 */
public class NativeInterstitialAd extends ExpressInterstitialAd {

    public NativeInterstitialAd(AcbVendorConfig vendorConfig, AcbNativeAd nativeAd) {
        super(vendorConfig, new NativeExpressAd(nativeAd));
    }

    @Override
    protected View createAdView(Activity activity) {
        AcbContentLayout contentLayout = AcbInterstitialAdManager.getInstance()
                .getContentLayout(getVendorConfig().getPlacementName(), SCENE);
        NativeExpressAd ad = (NativeExpressAd) expressAd;
        return contentLayout == null ? ad.getExpressAdView(activity) : ad.getContainerViewFromLayout(activity, contentLayout);
    }
}
