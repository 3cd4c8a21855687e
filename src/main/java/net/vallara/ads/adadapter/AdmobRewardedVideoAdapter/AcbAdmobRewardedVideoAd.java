/*
 * Rewarded-video ad object handed to callers. It passes show and release to the
 * AcbAdmobRewardManager singleton under its shared key, and turns that manager's single-instance
 * callbacks into the matching AcbRewardAd events.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbSingleInstanceAdapterManager;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbAdmobRewardedVideoAd extends AcbRewardAd implements AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd {

    private final static String TAG = "AcbAdmobRewardAd";

    public AcbAdmobRewardedVideoAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    @Override
    public void show() {
        AcbLog.i(TAG, "show(), AcbAdmobRewardedVideoAd show ");
        // Passes this object so that the manager can direct display, click, close and reward
        // callbacks back to it.
        AcbAdmobRewardManager.getInstance().showAd(AcbAdmobRewardManager.identifier, this);
    }


    @Override
    public void doRelease() {
        // Base release runs first; after that the manager destroys the shared SDK instance.
        super.doRelease();
        AcbLog.d(TAG, "on Ad released");
        AcbAdmobRewardManager.getInstance().releaseAd(AcbAdmobRewardManager.identifier, this);
    }



    @Override
    protected void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onSingleInstanceAdClicked() {
        onAdClicked();
    }

    @Override
    public void onSingleInstanceAdClosed() {
        onAdClosed();
    }

    @Override
    public void onSingleInstanceAdDisplayed() {
        onAdDisplay();
    }

    @Override
    public void onSingleInstanceAdRewarded() {
        onRewarded();
    }

}
