/*
 * Connects the app-wide AdMob rewarded-video instance to the shared single-instance adapter
 * manager base. It initializes the SDK, loads the one rewarded video through mainHandler, and
 * shows and destroys that video. Every SDK listener event is forwarded to the base class under the
 * single key held in identifier. The listener is attached again before each load, so load results
 * and playback events all come back through it. AdMob load error codes are translated into the
 * library's own failure reasons, and instances are obtained only through getInstance.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.HashMap;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbSingleInstanceAdapterManager;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

class AcbAdmobRewardManager extends AcbSingleInstanceAdapterManager {


    final private static String TAG = "AcbAdmobRewardManager";
    /**
     * Stays null until the first getInstance call creates the one manager.
     */
    private static AcbAdmobRewardManager manager = null;
    // Here is the single instance placement ID
    protected static String identifier = "googleRewardAd";

    /**
     * Private so that getInstance is the only way to obtain a manager.
     */
    private AcbAdmobRewardManager() {
    }


    @Override
    protected void doInitSDK(final Application application, final Handler callbackHandler, final Runnable callback) {
        // Reads the app id from the adAdapter / admobrewardedvideo / appid config path, with an
        // empty default when it is absent.
        String appID = AdConfig.optString("", "adAdapter", "admobrewardedvideo", "appid");
        // With no app id configured, MobileAds.initialize is skipped, but success is still
        // reported below.
        if (!TextUtils.isEmpty(appID)) {
            MobileAds.initialize(application.getApplicationContext(), appID);
            AcbLog.d(TAG, "MobileAds initialize");
        }
        // Reported whether or not initialize ran, so callers waiting on init always continue.
        initSDKSuccess(callbackHandler, callback);
    }

    @Override
    protected void doLoadAdapter(String singleInstanceKey, final IAcbSingleInstanceAdapter adapter) {
        // The whole load is posted to mainHandler, so the SDK's rewarded-video instance is
        // configured and loaded from that handler's thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reattaching the listener before every load makes the shared SDK instance report
                // to this manager.
                MobileAds.getRewardedVideoAdInstance(AcbApplicationHelper.getContext()).setRewardedVideoAdListener(rewardedVideoAdListener);
                AdRequest.Builder builder = new AdRequest.Builder();
                // 把当前测试设备设置上。
                AcbVendorConfig vendorConfig = ((AdmobRewardedVideoAdapter) adapter).getVendorConfig();

                // The content URL is added only when the vendor config has a non-empty one.
                if (!TextUtils.isEmpty(vendorConfig.getContentUrl())) {
                    builder.setContentUrl(vendorConfig.getContentUrl());
                }

                // While debugging, a second placement id entry is used as a test device id; with
                // ids {X, Y}, Y is added as the test device and X stays the ad unit.
                if (AcbLog.isDebugging()) {
                    if (vendorConfig.getPlamentId().length > 1) {
                        builder.addTestDevice(vendorConfig.getPlamentId()[1]);
                    }
                }
                AdRequest adRequest = builder.build();
                // Index 0 is read without a check, because AdmobRewardedVideoAdapter.onLoad
                // rejects an empty id array before it calls loadAdapter.
                MobileAds.getRewardedVideoAdInstance(AcbApplicationHelper.getContext()).loadAd(vendorConfig.getPlamentId()[0], adRequest);
            }
        });
    }

    /**
     * Nothing is stopped here; a load already in flight still ends in a listener callback.
     */
    @Override
    protected void doCancelAdapter(String singleInstanceKey, IAcbSingleInstanceAdapter adapter) {
    }

    @Override
    protected void doShowAd(String identifier, IAcbSingleInstanceAd acbAd) {
        // If the video is not loaded, nothing is shown and no display or close event follows.
        if (MobileAds.getRewardedVideoAdInstance(AcbApplicationHelper.getContext()).isLoaded()) {
            MobileAds.getRewardedVideoAdInstance(AcbApplicationHelper.getContext()).show();
        }

    }


    @Override
    protected void doReleaseAd(String identifier, IAcbSingleInstanceAd acbAd) {
        // Destroys the single SDK instance that all rewarded ads of this adapter share.
        MobileAds.getRewardedVideoAdInstance(AcbApplicationHelper.getContext()).destroy(AcbApplicationHelper.getContext());
    }


    /**
     * Double-checked locking creates the manager at most once, even when several threads call at
     * the same time.
     */
    static AcbAdmobRewardManager getInstance() {
        if (manager == null) {
            synchronized (AcbAdmobRewardManager.class) {
                if (manager == null) {
                    manager = new AcbAdmobRewardManager();
                }
            }
        }

        return manager;
    }


    /**
     * Each forwarded event is keyed by the static identifier, because the SDK has only one
     * rewarded video at a time.
     */
    private RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {

        @Override
        public void onRewardedVideoAdLoaded() {
            loadAdapterSuccess(identifier);
        }

        @Override
        public void onRewardedVideoAdOpened() {
            AcbLog.d(TAG, "on Ad Display");
            onAdDisplayed(identifier);
        }

        // Video start is not forwarded; display is signalled by onRewardedVideoAdOpened instead.
        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            AcbLog.d(TAG, "On Ad Closed");
            onAdClosed(identifier);
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            AcbLog.d(TAG, "on Ad reward");
            onAdRewarded(identifier);
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            // Leaving the application is reported as a click.
            AcbLog.d(TAG, "on Ad clicked");
            onAdClicked(identifier);
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            HashMap<String, Object> hashMap = new HashMap<>();
            // The extras map carries the admobError key with an empty value, and the numeric code
            // is passed separately as the message string.
            hashMap.put("admobError", "");
            loadAdapterFailed(identifier, new AcbError(getLoadAdFailedReason(errorCode), String.valueOf(errorCode), hashMap));

        }
    };


    /**
     * Maps four known AdRequest codes to library reasons and any other code to UNKNOWN; for
     * example, ERROR_CODE_NO_FILL becomes LOAD_AD_FAILED_REASON_NO_FILL.
     */
    protected int getLoadAdFailedReason(int errorCode) {
        int result;

        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                result = AcbNativeAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR;
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                result = AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID;
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                result = AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_ERROR;
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                result = AcbNativeAd.LOAD_AD_FAILED_REASON_NO_FILL;
                break;
            default:
                result = AcbNativeAd.LOAD_AD_FAILED_REASON_UNKNOWN;
                break;
        }
        return result;
    }

}
