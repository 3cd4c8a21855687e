/*
 * Loads one Facebook interstitial per onLoad call, using the first placement id. A listener turns
 * SDK errors and null ads into load failures. On success, the SDK ad is wrapped in a new
 * FacebookInterstitialAd and reported as a one-item list. The adapter then drops its reference, so
 * cancel only destroys an ad that has not been handed over.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.content.Context;
import android.os.Build;

import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.HashMap;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class FacebookInterstitialAdapter extends AcbInterstitialAdapter {

    private InterstitialAd interstitialAd;

    public FacebookInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);

        // Each constructor initializes the Facebook SDK with the application context.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
    }

    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // facebook SDK 需要在 ICE_CREAM_SANDWICH_MR1 以上才能使用。
            AcbLog.i("FacebookInterstitialAdapter",
                    "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }


    @Override
    public void cancel() {
        super.cancel();
        // After a successful load the field is null, so cancel cannot destroy an ad that the
        // FacebookInterstitialAd now owns.
        if (null != interstitialAd) {
            interstitialAd.destroy();
        }
    }

    @Override
    public void onLoad() {
        // An empty id array fails at once with IDS_NOT_SET instead of reading index 0.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Facebook Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbInterstitialAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
        } else {
            // Each load creates a new SDK ad for the first placement id and routes its events to
            // this adapter's listener.
            interstitialAd = new InterstitialAd(context, vendorConfig.getPlamentId()[0]);
            interstitialAd.setAdListener(adListener);
            // Exceptions or Errors thrown synchronously by loadAd become INTERNAL_ERROR failures;
            // asynchronous failures arrive through onError.
            try {
                interstitialAd.loadAd();
            } catch (Exception | Error ex) {
                adsLoadFailed(new AcbError(AcbInterstitialAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR, "Facebook loadAd Exception"));
            }
        }
    }


    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {

            // The SDK AdError is attached under the facebookError key, and the reason is UNKNOWN
            // whatever the SDK error was.
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("facebookError", adError);
            adsLoadFailed(new AcbError(AcbInterstitialAd.LOAD_AD_FAILED_REASON_UNKNOWN, "load facebook interstitial loadad Exception ", hashMap));

        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (AcbLog.isDebugging()) {
                AcbLog.i("FacebookInterstitialAdapter", "onAdLoaded(), ad = " + ad);
            }
            // A success callback with a null ad is reported as no fill.
            if (null == ad) {
                AcbLog.i("FacebookInterstitialAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");
                adsLoadFailed(new AcbError(AcbInterstitialAd.LOAD_AD_FAILED_REASON_NO_FILL, "Facebook ad is null"));
            } else {
                AcbLog.i("FacebookInterstitialAdapter", "onAdLoaded(), Load Success, Facebook!");
                // The wrapper takes over the SDK ad and replaces this listener with its own.
                FacebookInterstitialAd facebookInterstitialAd = new FacebookInterstitialAd(vendorConfig, interstitialAd);
                ArrayList list = new ArrayList<>();
                list.add(facebookInterstitialAd);
                // Clearing the field hands ownership to the wrapper before results are reported.
                interstitialAd = null;
                adsLoadFinished(list);
            }
        }

        // Click, dismiss, display and impression events after loading are handled by the wrapper's
        // listener, so these stay empty.
        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    };

}
