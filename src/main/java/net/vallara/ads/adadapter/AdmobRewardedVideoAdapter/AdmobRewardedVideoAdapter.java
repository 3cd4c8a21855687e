/*
 * Adapter that the ad framework uses for AdMob rewarded videos. Before initializing through the
 * manager singleton, it checks that the AdMob classes are present and that the OS level is high
 * enough. It rejects loads that have no placement id and otherwise hands loading to the manager
 * under the shared key. It also creates AcbAdmobRewardedVideoAd as the ad object for this vendor.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbSingleInstanceAdapterManager;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class AdmobRewardedVideoAdapter extends AcbAdAdapter implements AcbSingleInstanceAdapterManager.IAcbSingleInstanceAdapter {

    static private final String TAG = "AdmobRewardAdapter";

    public AdmobRewardedVideoAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }


    public static boolean initSDK(Context context) {
        try {
            // Touching the class objects forces the AdMob classes to load; if the library is
            // missing, the linkage Error is caught and the method returns false.
            RewardedVideoAd.class.getSimpleName();
            RewardedVideoAdListener.class.getSimpleName();
        } catch (Error ex) {
            return false;
        }

        // Devices older than Gingerbread are reported as unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            AcbLog.i(TAG,
                    "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }
        return true;
    }


    public static void initializeSDK(final Application application, final Runnable callback) {
        // When the SDK is unusable, the callback still runs (if it is non-null), so callers do not
        // wait forever for init.
        if (!initSDK(application)) {
            if (null != callback) {
                callback.run();
            }
            return;
        }
        // new Handler() is bound to the looper of the thread calling initializeSDK, and the
        // manager receives it as its callback handler.
        AcbAdmobRewardManager.getInstance().initSDK(application, initSdkHandler, new Handler(), callback);
    }


    @Override
    protected boolean isAlreadyInit() {
        // Init state belongs to the manager singleton, so every adapter instance sees the same
        // answer.
        return AcbAdmobRewardManager.getInstance().isSDKAlreadyInit();
    }


    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(1800, -1, -1);
    }

    @Override
    public void onLoad() {
        // An empty id array fails at once with IDS_NOT_SET; this guard is what lets the manager
        // read index 0 safely.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Admob reward Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
        } else {
            AcbAdmobRewardManager.getInstance().loadAdapter(AcbAdmobRewardManager.identifier, this);
        }
    }

    /**
     * The manager casts the adapter back to this class and calls this method to read the vendor
     * config.
     */
    protected AcbVendorConfig getVendorConfig() {
        return vendorConfig;
    }


    @Override
    public void cancel() {
        super.cancel();
        AcbLog.d(TAG, "Admob reward adapter cancelled");
        // The manager's cancel hook is empty for AdMob, so only the base-class cancel has an
        // effect.
        AcbAdmobRewardManager.getInstance().cancelAdapter(AcbAdmobRewardManager.identifier, this);
    }

    @Override
    public AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd createAcbAd(AcbVendorConfig acbVendorConfig) {
        return new AcbAdmobRewardedVideoAd(acbVendorConfig);
    }

}
