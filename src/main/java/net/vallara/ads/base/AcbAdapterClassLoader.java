/*
 * Maps a vendor type string to an adapter class by naming convention and loads it.
 * classForVendorType calls resolveAdapterClassName, which caches the built class name per trimmed,
 * lowercased type, then loads the class with Class.forName; any failure yields null.
 */
package net.vallara.ads.base;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.common.utils.AcbLog;

public class AcbAdapterClassLoader {

    /**
     * Keyed by the trimmed, lowercased type. Only non-empty names are stored, so unknown types are
     * worked out again on each call.
     */
    private static final Map<String, String> adapterClassCache = new HashMap<String, String>();


    /**
     * Maps a vendor type to a class name by its suffix, capitalizing only the first letter. "
     * AdmobNative " becomes net.vallara.ads.adadapter.AdmobNativeAdapter.AdmobNativeAdapter. A
     * type that is only a suffix, such as "native", throws on substring, and classForVendorType
     * catches it.
     */
    private static String resolveAdapterClassName(String adType) {
        String trimAdType = adType.trim().toLowerCase(Locale.US);
        String className = adapterClassCache.get(trimAdType);
        if (TextUtils.isEmpty(className)) {
            String baseAdType;
            // The suffixes are tried in this order and the first match wins. For example "
            // UnityRewardedVideo " lowercases to "unityrewardedvideo" and ends with
            // "rewardedvideo". That leaves "unity", which becomes "Unity" and gives
            // net.vallara.ads.adadapter.UnityRewardedVideoAdapter.UnityRewardedVideoAdapter.
            if (trimAdType.endsWith("native")) {
                baseAdType = trimAdType.substring(0, 1).toUpperCase(Locale.US) + trimAdType.substring(1, trimAdType.length() - "native".length());
                className = baseAdType + "NativeAdapter" + "." + baseAdType + "NativeAdapter";
            } else if (trimAdType.endsWith("interstitial")) {
                baseAdType = trimAdType.substring(0, 1).toUpperCase(Locale.US) + trimAdType.substring(1, trimAdType.length() - "interstitial".length());
                className = baseAdType + "InterstitialAdapter" + "." + baseAdType + "InterstitialAdapter";
            } else if (trimAdType.endsWith("express")) {
                baseAdType = trimAdType.substring(0, 1).toUpperCase(Locale.US) + trimAdType.substring(1, trimAdType.length() - "express".length());
                className = baseAdType + "ExpressAdapter" + "." + baseAdType + "ExpressAdapter";
            } else if (trimAdType.endsWith("banner")) {
                baseAdType = trimAdType.substring(0, 1).toUpperCase(Locale.US) + trimAdType.substring(1, trimAdType.length() - "banner".length());
                className = baseAdType + "BannerAdapter" + "." + baseAdType + "BannerAdapter";
            } else if (trimAdType.endsWith("rewardedvideo")) {
                baseAdType = trimAdType.substring(0, 1).toUpperCase(Locale.US) + trimAdType.substring(1, trimAdType.length() - "rewardedvideo".length());
                className = baseAdType + "RewardedVideoAdapter" + "." + baseAdType + "RewardedVideoAdapter";
            } else {
                // Any other suffix gives "", which is neither prefixed nor cached.
                className = "";
            }
            if (!TextUtils.isEmpty(className)) {
                className = "net.vallara.ads.adadapter." + className;
                adapterClassCache.put(trimAdType, className);
            }

        }
        return className;
    }

    /**
     * Returns null for a null or empty type, an unknown suffix, or a class that cannot be found or
     * initialized. Catching Error covers failures in the class's static initializer, which
     * Class.forName runs here.
     */
    public static Class<?> classForVendorType(String vendorType) {
        Class<?> adClass = null;
        if(AcbLog.isDebugging()) {
            AcbLog.d("AcbAdapterClassLoader classForVendorType begin  " + vendorType);
        }
        if (!TextUtils.isEmpty(vendorType)) {
            try {
                String className = resolveAdapterClassName(vendorType);
                if (!TextUtils.isEmpty(className)) {
                    adClass = Class.forName(className);
                }
            } catch (Exception | Error ignored) {
            }
        }
        return adClass;
    }


}
