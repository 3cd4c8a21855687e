package net.vallara.ads.interstitialad.NativeInterstitial.UI;

/**
 * An app's own layout for the full-screen interstitial activity: the layout resource, the id of
 * its close button and the id of the ViewGroup the ad goes into. Set it with
 * AcbInterstitialAdManager.setCustomLayout.
 */
public class AcbInterstitialLayout {
    private final int layoutId;
    private final int closeButtonId;
    private final int adContainerId;

    public AcbInterstitialLayout(int layoutId, int closeButtonId, int adContainerId) {
        this.layoutId = layoutId;
        this.closeButtonId = closeButtonId;
        this.adContainerId = adContainerId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getCloseButtonId() {
        return closeButtonId;
    }

    public int getAdContainerId() {
        return adContainerId;
    }
}
