package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

/**
 * Base of express ads: an ad that builds its own view at the size its vendor entry gives.
 */
public abstract class AcbExpressAd extends AcbAd {

    public interface AcbExpressAdListener {
        void onAdClicked(AcbExpressAd ad);
    }

    private AcbExpressAdListener listener;

    public AcbExpressAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    public abstract View getExpressAdView(Context context);

    public void setExpressAdListener(AcbExpressAdListener listener) {
        this.listener = listener;
    }

    /**
     * The size from an express vendor entry; null for other entries.
     */
    public AcbExpressVendorConfig.AdSize getAdSize() {
        return getVendorConfig() instanceof AcbExpressVendorConfig ? ((AcbExpressVendorConfig) getVendorConfig()).getAdSize() : null;
    }

    protected void onExpressAdClicked() {
        if (listener != null) {
            listener.onAdClicked(this);
        }
        AdEventTracker.logEvent("SelmeTra_AppShowAd", "click", null, getVendorConfig(), 1);
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        listener = null;
    }
}
