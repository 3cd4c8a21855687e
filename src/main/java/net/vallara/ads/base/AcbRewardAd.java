package net.vallara.ads.base;

/**
 * Base of rewarded video ads: subclasses show the video and report its events here, which pass
 * them to the app's listener.
 */
public abstract class AcbRewardAd extends AcbAd {

    public interface IAcbRewardAdListener {
        void onRewarded(int coinType);

        void onAdClicked();

        void onAdClosed();

        void onAdDisplay();
    }

    private IAcbRewardAdListener listener;

    public AcbRewardAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    public abstract void show();

    public void setRewardAdListener(IAcbRewardAdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        listener = null;
    }

    protected void onAdDisplay() {
        if (listener != null) {
            listener.onAdDisplay();
        }
        AdEventTracker.logEvent("SelmeTra_AppShowAd", "show_success", null, getVendorConfig(), 1);
    }

    protected void onAdClicked() {
        if (listener != null) {
            listener.onAdClicked();
        }
        AdEventTracker.logEvent("SelmeTra_AppShowAd", "click", null, getVendorConfig(), 1);
    }

    /**
     * The vendors report a reward without a coin type, so 0 is passed on.
     */
    protected void onRewarded() {
        if (listener != null) {
            listener.onRewarded(0);
        }
    }

    protected void onAdClosed() {
        if (listener != null) {
            listener.onAdClosed();
        }
        AdEventTracker.logEvent("SelmeTra_AppShowAd", "close", null, getVendorConfig(), 1);
    }
}
