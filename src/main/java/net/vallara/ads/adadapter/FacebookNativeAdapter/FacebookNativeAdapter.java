/*
 * Loads one Facebook native ad for a placement and hands it to the base adapter as a
 * FacebookNativeAd. onLoad builds the SDK ad from the first placement id, attaches a listener,
 * picks media cache flags from the vendor config and starts loading; the listener then reports
 * success with a one-item list or failure with an AcbError. The nativeAd field holds the SDK ad
 * from onLoad until a successful load, which is the span cancel acts on.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

/**
 * <b>Facebook Native Advertising Adapter of SelmeTra AD Lib</b><br/>
 * Provide the ability of loading Facebook NativeAd of SelmeTra AD Lib, a Subclass of AcbAdAdapter
 * Return one AcbAd after the Facebook NativeAd Load Success, if Load Failed, will return some Error info
 */
public class FacebookNativeAdapter extends AcbAdAdapter {

    private String logTag = "AcbLog.FacebookAdapter";

    /**
     * com.facebook.ads.NativeAd
     */
    private NativeAd nativeAd;
    /**
     * Facebook AdView Setting
     */
    private String primaryViewType = "IMAGEVIEW";

    /**
     * Constructor with Parameters: Context, AcbConfiguration
     *
     * @param context      Context
     * @param vendorConfig AcbVendorConfig
     */
    public FacebookNativeAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
        primaryViewType = (String) vendorConfig.getSpecialConfig().get("primaryViewOption");
        if (TextUtils.isEmpty(primaryViewType)) {
            primaryViewType = "MEDIAVIEW";
        }
        AcbLog.d(primaryViewType);
    }

    /**
     * Check the Facebook Environment is good or not
     *
     * @param cxt Context
     * @return good or not
     */
    @SuppressWarnings("unused")
    public static boolean initSDK(Context cxt) {
        // Android releases below API level 15 (ICE_CREAM_SANDWICH_MR1) are rejected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.e("Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
            return false;
        }
        return true;
    }

    @Override
    public void cancel() {
        super.cancel();
        // After a successful load the field is already null, so the ad handed to FacebookNativeAd
        // is not destroyed here.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    /**
     * Facebook NativeAd LoadAd
     */
    @Override
    public void onLoad() {
        // Check the params of Adapter
        if (vendorConfig.getPlamentId().length <= 0) {
            // An empty id array ends the load at once with IDS_NOT_SET and no SDK ad is created.
            AcbLog.e("Facebook Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
            return;
        }
        // Only the first placement id names the Facebook placement; a second id, if any, is used
        // as a test device below.
        nativeAd = new NativeAd(new AcbContext(context), vendorConfig.getPlamentId()[0]);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (AcbLog.isDebugging()) {
                    AcbLog.i(logTag, "onAdLoaded(), ad = " + ad);
                }
                // if ads equal null
                if (ad == null) {
                    AcbLog.i(logTag, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                    adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_NO_FILL, "Facebook ad is null"));
                    return;
                } else {
                    AcbLog.i(logTag, "onAdLoaded(), Load Success, Facebook!");
                    // else return the facebookAd
                    FacebookNativeAd facebookNativeAd = new FacebookNativeAd(vendorConfig, nativeAd, primaryViewType);
                    ArrayList result = new ArrayList<>();
                    result.add(facebookNativeAd);
                    // Clearing the field before adsLoadFinished passes ownership to the wrapper,
                    // so a later cancel cannot destroy it.
                    nativeAd = null;
                    adsLoadFinished(result);
                    return;
                }
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // The SDK error object travels in the info map under facebookError, with its
                // message in the description.
                HashMap<String, Object> info = new HashMap<>();
                info.put("facebookError", error);
                adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_UNKNOWN, "Facebook Ad Load Error : " + error.getErrorMessage(), info));
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // Only in debug builds, and only for a non-empty second id, is that id registered as a
        // test device.
        if (AcbLog.isDebugging() && vendorConfig.getPlamentId().length > 1 && !TextUtils.isEmpty(vendorConfig.getPlamentId()[1])) {
            AdSettings.addTestDevice(vendorConfig.getPlamentId()[1]);
        }

        try {
            boolean preCacheImage = vendorConfig.isPreCacheImage();
            boolean preCacheVideo = vendorConfig.isPreCacheVideo();
            AcbLog.d(logTag, "isPreCacheImage" + preCacheImage);
            AcbLog.d(logTag, "isPreCacheVideo" + preCacheVideo);

            // Example: image on and video off gives {IMAGE}; both on gives {IMAGE, VIDEO}; both
            // off gives {NONE}, so loadAd never receives an empty set.
            EnumSet<NativeAd.MediaCacheFlag> enumSet = EnumSet.noneOf(NativeAd.MediaCacheFlag.class);

            if (preCacheImage || preCacheVideo) {
                if (preCacheImage) {
                    enumSet.add(NativeAd.MediaCacheFlag.IMAGE);
                }
                if (preCacheVideo) {
                    enumSet.add(NativeAd.MediaCacheFlag.VIDEO);
                }
            } else {
                enumSet.add(NativeAd.MediaCacheFlag.NONE);
            }
            nativeAd.loadAd(enumSet);
        } catch (Exception exception) {
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR, "Facebook loadAd Exception"));
        }
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5, 30);
    }
}
