package net.vallara.ads.interstitialad.ExpressInterstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbExpressVendorConfig;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.expressad.nativead.NativeExpressAd;

/**
 * An express ad shown as an interstitial: show() opens AcbInterstitialActivity, which shows the
 * ad's view at its size (dp) and reports displayed, clicked and closed.
 */
public class ExpressInterstitialAd extends AcbInterstitialAd {
    /**
     * The scene whose custom layouts (AcbInterstitialAdManager.setCustomLayout) are used.
     */
    protected static final String SCENE = "default";

    protected final AcbExpressAd expressAd;

    public ExpressInterstitialAd(AcbVendorConfig vendorConfig, AcbExpressAd expressAd) {
        super(vendorConfig);
        this.expressAd = expressAd;
        expressAd.setExpressAdListener(new AcbExpressAd.AcbExpressAdListener() {
            @Override
            public void onAdClicked(AcbExpressAd ad) {
                ExpressInterstitialAd.this.onAdClicked();
            }
        });
    }

    @Override
    public void show() {
        AcbInterstitialActivity.setPendingAd(this);
        Context context = AcbApplicationHelper.getContext();
        Intent intent = new Intent(context, AcbInterstitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The view the activity shows; null when the ad cannot build one.
     */
    protected View createAdView(Activity activity) {
        View view = expressAd.getExpressAdView(activity);
        if (view != null) {
            AcbExpressVendorConfig.AdSize size = expressAd.getAdSize();
            float density = activity.getResources().getDisplayMetrics().density;
            view.setLayoutParams(new ViewGroup.LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density)));
        }
        return view;
    }

    /**
     * Called by the activity once the ad is on screen; starts the call-to-action flash.
     */
    @Override
    protected void onAdDisplayed() {
        super.onAdDisplayed();
        if (expressAd instanceof NativeExpressAd) {
            ((NativeExpressAd) expressAd).startFlashBubble();
        }
    }

    /**
     * Called by the activity when the person closes it (close button or back).
     */
    @Override
    protected void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        expressAd.release();
    }
}
