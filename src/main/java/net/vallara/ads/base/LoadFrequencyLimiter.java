package net.vallara.ads.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each vendor within the request limit its adapter declared: at most maxRequests requests in
 * any periodMinutes. Each allowed request is counted; the counts are kept in the app's preferences,
 * so they hold across restarts.
 */
public class LoadFrequencyLimiter {
    private static final String PREFERENCES = "acb_ad_load_frequency";
    private static final Map<AcbVendorConfig.Vendor, AdapterConfig> limits = new HashMap<>();

    static synchronized void setLimit(AcbVendorConfig.Vendor vendor, AdapterConfig config) {
        limits.put(vendor, config);
    }

    public static synchronized boolean canLoad(Context context, AcbVendorConfig.Vendor vendor) {
        AdapterConfig config = limits.get(vendor);
        if (config == null || config.maxRequests < 0 || config.periodMinutes < 0) {
            return true;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        List<String> times = new ArrayList<>();
        for (String time : TextUtils.split(preferences.getString(vendor.name(), ""), ",")) {
            if (now - Long.parseLong(time) < config.periodMinutes * DateUtils.MINUTE_IN_MILLIS) {
                times.add(time);
            }
        }
        if (times.size() >= config.maxRequests) {
            return false;
        }
        times.add(String.valueOf(now));
        preferences.edit().putString(vendor.name(), TextUtils.join(",", times)).apply();
        return true;
    }
}
