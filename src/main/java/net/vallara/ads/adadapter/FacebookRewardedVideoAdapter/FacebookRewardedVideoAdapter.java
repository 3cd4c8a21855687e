/*
 * Loads one Facebook rewarded video ad and reports it through the AcbRewardAdapter callbacks.
 * onLoad creates the SDK ad from the first placement id, attaches the shared adListener and starts
 * loading; onAdLoaded wraps the result in a FacebookRewardedVideoAd and passes on a one-item list,
 * while onError reports failure. The rewardedVideoAd field holds the SDK ad from onLoad until a
 * successful load, and cancel tears down whatever it still holds.
 */
package net.vallara.ads.adadapter.FacebookRewardedVideoAdapter;

import android.content.Context;
import android.os.Build;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.HashMap;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbRewardAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class FacebookRewardedVideoAdapter extends AcbRewardAdapter {

    private final static String LOG_TAG = "FacebookRewardAdapter";

    /**
     * com.facebook.ads.RewardedVideoAd
     */
    private RewardedVideoAd rewardedVideoAd;

    public FacebookRewardedVideoAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    /**
     * One listener instance serves every load; the playback, click and impression callbacks are
     * empty, so only load success and failure reach the base class.
     */
    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {

        @Override
        public void onError(Ad ad, AdError adError) {
            AcbLog.d(LOG_TAG, adError.getErrorMessage());
            HashMap<String, Object> info = new HashMap<>();
            // The SDK error is kept in the info map under facebookError for callers needing more
            // than the message.
            info.put("facebookError", adError);
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_UNKNOWN, "load facebook reward ad Exception ", info));
        }

        @Override
        public void onAdLoaded(Ad ad) {

            if (AcbLog.isDebugging()) {
                AcbLog.i(LOG_TAG, "onAdLoaded(), ad = " + ad);
            }
            // if ads equal null
            if (ad == null) {
                AcbLog.i(LOG_TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_NO_FILL, "Facebook ad is null"));
                return;
            } else {
                AcbLog.i(LOG_TAG, "onAdLoaded(), Load Success, Facebook!");
                // else return the facebookAd
                FacebookRewardedVideoAd facebookAd = new FacebookRewardedVideoAd(vendorConfig, rewardedVideoAd);
                ArrayList list = new ArrayList<>();
                list.add(facebookAd);
                // Ownership passes to FacebookRewardedVideoAd here. Clearing the field keeps
                // cancel() from detaching and destroying the handed-out ad.
                rewardedVideoAd = null;
                adsLoadFinished(list);
                return;
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onRewardedVideoCompleted() {

        }

        @Override
        public void onRewardedVideoClosed() {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    };

    @SuppressWarnings("unused")
    public static boolean initSDK(Context cxt) {
        // Touching both class literals loads the classes, so a missing Facebook SDK surfaces as an
        // Error such as NoClassDefFoundError and yields false instead of a crash.
        try {
            RewardedVideoAd.class.getSimpleName();
            RewardedVideoAdListener.class.getSimpleName();
        } catch (Error error) {
            return false;
        }
        // Besides the SDK being present, API level 15 or above is required.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i(LOG_TAG, "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    @Override
    public void cancel() {

        AcbLog.d(LOG_TAG, "facebook reward adapter cancelled");
        if (rewardedVideoAd != null) {
            // Detaching the listener stops late callbacks from an abandoned load from reporting
            // success or failure; the abandoned ad is destroyed.
            rewardedVideoAd.setAdListener(null);
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
        // Base cancellation runs only after the SDK ad has been released.
        super.cancel();
    }

    @Override
    public void onLoad() {
        // Without a placement id the load fails at once with IDS_NOT_SET.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e(LOG_TAG, "Facebook reward Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
        } else {
            AcbLog.d(LOG_TAG, "facebook reward adapter on loading");
            rewardedVideoAd = new RewardedVideoAd(context, vendorConfig.getPlamentId()[0]);
            rewardedVideoAd.setAdListener(adListener);
            // In debug builds a second placement id is registered as a test device.
            if (AcbLog.isDebugging() && vendorConfig.getPlamentId().length > 1) {
                AdSettings.addTestDevice(vendorConfig.getPlamentId()[1]);
            }
            try {
                rewardedVideoAd.loadAd();
            } catch (Exception | Error e) {
                adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR, "Facebook loadAd Exception"));
            }
        }
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 2, 1);
    }
}
