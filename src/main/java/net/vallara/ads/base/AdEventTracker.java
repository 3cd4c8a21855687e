package net.vallara.ads.base;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.loader.PlacementConfig;

/**
 * Sends the SDK's load and show events to analytics: the event name, and as parameters the step
 * ("key"), an optional value, the placement or vendor and a count.
 */
public class AdEventTracker {

    private static void send(String event, String key, String value, String placement, String vendor, int count) {
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        if (value != null) {
            params.put("value", value);
        }
        if (placement != null) {
            params.put("placement", placement);
        }
        if (vendor != null) {
            params.put("vendor", vendor);
        }
        params.put("count", String.valueOf(count));
        AcbAnalytics.logEvent(event, params);
    }

    public static void logEvent(String event, String key, String value, AcbVendorConfig vendorConfig, int count) {
        send(event, key, value, vendorConfig.getPlacementName(), vendorConfig.name(), count);
    }

    public static void logEvent(String event, String key, String placement, int count) {
        send(event, key, null, placement, null, count);
    }

    public static void logConfigEvent(String event, String key, String value, PlacementConfig config, int count) {
        send(event, key, value, config.getPlacementName(), null, count);
    }

    public static void logEventWithExtra(String event, String key, String value, String placement, int count) {
        send(event, key, value, placement, null, count);
    }

    /**
     * A duration as a coarse bucket: "0-1s", "1-3s", "3-5s", "5-10s", "10-30s" or "30s+".
     */
    public static String formatDuration(long millis) {
        long[] bounds = {1000, 3000, 5000, 10000, 30000};
        String[] names = {"0-1s", "1-3s", "3-5s", "5-10s", "10-30s"};
        for (int i = 0; i < bounds.length; i++) {
            if (millis < bounds[i]) {
                return names[i];
            }
        }
        return "30s+";
    }
}
