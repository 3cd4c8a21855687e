/*
 * Wraps a loaded Facebook RewardedVideoAd so its click, impression, completion and close events
 * pass through the AcbRewardAd callbacks to the app's listener and the event tracker. Because the
 * constructor replaces the video's listener, error and load notices that arrive later are ignored.
 * show acts only while the video reports itself loaded.
 */
package net.vallara.ads.adadapter.FacebookRewardedVideoAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

/**
 * A loaded Facebook rewarded video. It takes over the video's listener from the adapter: the
 * impression reports the display, completion the reward.
 */
public class FacebookRewardedVideoAd extends AcbRewardAd {
    private RewardedVideoAd rewardedVideoAd;

    public FacebookRewardedVideoAd(AcbVendorConfig vendorConfig, RewardedVideoAd rewardedVideoAd) {
        super(vendorConfig);
        this.rewardedVideoAd = rewardedVideoAd;
        this.rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                FacebookRewardedVideoAd.this.onAdClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                onAdDisplay();
            }

            @Override
            public void onRewardedVideoCompleted() {
                onRewarded();
            }

            @Override
            public void onRewardedVideoClosed() {
                onAdClosed();
            }
        });
    }

    @Override
    public void show() {
        AcbLog.i("FacebookRewardedVideoAd", "show(), rewardedVideoAd = " + rewardedVideoAd);
        // After release the field is null, so show does nothing; a video that is not loaded is
        // also skipped silently.
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
            rewardedVideoAd.show();
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        if (rewardedVideoAd != null) {
            // The listener is cleared before destroy, so the video cannot call back into this
            // released ad.
            rewardedVideoAd.setAdListener(null);
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }
}
