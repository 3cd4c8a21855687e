package net.vallara.ads.base;

import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loader.PlacementConfig;

/**
 * One vendor entry of a placement: which adapter loads it, with which ids and options. countPerLoad,
 * networkTypes, policy, contentUrl and the preCache flags that an entry leaves out are taken from
 * the placement's own options.
 */
public class AcbVendorConfig {

    /**
     * The vendors this build has adapters for. The lower-cased name is the vendor's key in the
     * config ("adAdapter" settings) and, through AcbAdapterClassLoader, names its adapter class.
     */
    public enum Vendor {
        AdmobInterstitial, AdmobNative, AdmobRewardedVideo, FacebookInterstitial, FacebookNative, FacebookRewardedVideo
    }

    private static final int DEFAULT_EXPIRE_SECONDS = 3600;

    private final Vendor vendor;
    private final String placementName;
    private final String[] placementIds;
    private final int countPerLoad;
    private final List<String> networkTypes;
    private final Map<String, ?> specialConfig;
    private final AcbPolicyConfig policyConfig;
    private final String contentUrl;
    private final boolean preCacheImage;
    private final boolean preCacheVideo;
    private final float cpm;
    private AdapterConfig adapterConfig = new AdapterConfig(DEFAULT_EXPIRE_SECONDS, -1, -1, -1);

    protected AcbVendorConfig(Vendor vendor, Map<String, ?> options, String placementName, PlacementConfig.DefaultConfig parent) {
        this.vendor = vendor;
        this.placementName = placementName;
        Map<String, ?> defaults = parent == null ? null : parent.getOptions();
        List<?> ids = AcbMapUtils.getList(options, "ids");
        placementIds = new String[ids == null ? 0 : ids.size()];
        for (int i = 0; i < placementIds.length; i++) {
            placementIds[i] = String.valueOf(ids.get(i));
        }
        countPerLoad = AcbMapUtils.optInteger(options, AcbMapUtils.optInteger(defaults, 1, "countPerLoad"), "countPerLoad");
        List<?> types = AcbMapUtils.getList(options, "networkTypes");
        if (types == null) {
            types = AcbMapUtils.getList(defaults, "networkTypes");
        }
        networkTypes = new ArrayList<>();
        if (types != null) {
            for (Object type : types) {
                networkTypes.add(String.valueOf(type).toLowerCase(Locale.US));
            }
        }
        Map<String, ?> special = AcbMapUtils.getMap(options, "specialConfig");
        specialConfig = special == null ? new HashMap<String, Object>() : special;
        Map<String, ?> policy = AcbMapUtils.getMap(options, "policy");
        if (policy == null) {
            policy = AcbMapUtils.getMap(defaults, "policy");
        }
        policyConfig = policy == null ? null : new AcbPolicyConfig(policy);
        contentUrl = AcbMapUtils.optString(options, AcbMapUtils.optString(defaults, "", "contentUrl"), "contentUrl");
        preCacheImage = AcbMapUtils.optBoolean(options, AcbMapUtils.optBoolean(defaults, false, "preCacheImage"), "preCacheImage");
        preCacheVideo = AcbMapUtils.optBoolean(options, AcbMapUtils.optBoolean(defaults, false, "preCacheVideo"), "preCacheVideo");
        cpm = AcbMapUtils.optFloat(options, 0, "cpm");
    }

    /**
     * The vendor named by the entry's "name" (any case), or null when this build has no such vendor.
     */
    protected static Vendor parseVendor(Map<String, ?> options) {
        String name = AcbMapUtils.optString(options, "", "name");
        for (Vendor vendor : Vendor.values()) {
            if (vendor.name().equalsIgnoreCase(name)) {
                return vendor;
            }
        }
        AcbLog.w("AcbVendorConfig", "unknown vendor " + name);
        return null;
    }

    /**
     * Returns null for an entry whose vendor this build does not know.
     */
    public static AcbVendorConfig createVendorConfig(Map<String, ?> options, String placementName, PlacementConfig.DefaultConfig parent) {
        Vendor vendor = parseVendor(options);
        return vendor == null ? null : new AcbVendorConfig(vendor, options, placementName, parent);
    }

    public String name() {
        return vendor.name();
    }

    public Vendor getVendor() {
        return vendor;
    }

    public String[] getPlamentId() {
        return placementIds;
    }

    /**
     * The entry's count, lowered to what the vendor's adapter can bring in one load.
     */
    public int getCountPerLoad() {
        return adapterConfig.maxCountPerLoad > 0 ? Math.min(countPerLoad, adapterConfig.maxCountPerLoad) : countPerLoad;
    }

    /**
     * An entry without "networkTypes" may load on any network. Names: "wifi", "mobile", "ethernet".
     */
    public boolean isNetworkAllowed(int connectivityType) {
        if (networkTypes.isEmpty()) {
            return true;
        }
        switch (connectivityType) {
            case ConnectivityManager.TYPE_WIFI:
                return networkTypes.contains("wifi");
            case ConnectivityManager.TYPE_ETHERNET:
                return networkTypes.contains("ethernet");
            default:
                return networkTypes.contains("mobile");
        }
    }

    public String getPlacementName() {
        return placementName;
    }

    public AcbPolicyConfig getPolicyConfig() {
        return policyConfig;
    }

    public Map<String, ?> getSpecialConfig() {
        return specialConfig;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public boolean isPreCacheImage() {
        return preCacheImage;
    }

    public boolean isPreCacheVideo() {
        return preCacheVideo;
    }

    float getCpm() {
        return cpm;
    }

    /**
     * Called by each adapter when it is created: its ads' lifetime in seconds and its request limit
     * (maxRequests in periodMinutes, negative for none).
     */
    public void updateAdapterConfig(int expireSeconds, int maxRequests, int periodMinutes) {
        updateAdapterConfig(expireSeconds, maxRequests, periodMinutes, -1);
    }

    /**
     * As above, with the most ads that one load of the vendor can bring.
     */
    public void updateAdapterConfig(int expireSeconds, int maxRequests, int periodMinutes, int maxCountPerLoad) {
        adapterConfig = new AdapterConfig(expireSeconds, maxRequests, periodMinutes, maxCountPerLoad);
        LoadFrequencyLimiter.setLimit(vendor, adapterConfig);
    }

    int getExpireSeconds() {
        return adapterConfig.expireSeconds;
    }
}
