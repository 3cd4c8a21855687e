package net.vallara.ads.base;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each vendor within the request limit its adapter declared: at most maxRequests requests in
 * any periodMinutes. Each allowed request is counted.
 */
public class LoadFrequencyLimiter {
    private static final Map<AcbVendorConfig.Vendor, AdapterConfig> limits = new HashMap<>();
    private static final Map<AcbVendorConfig.Vendor, Deque<Long>> requestTimes = new HashMap<>();

    static synchronized void setLimit(AcbVendorConfig.Vendor vendor, AdapterConfig config) {
        limits.put(vendor, config);
    }

    public static synchronized boolean canLoad(Context context, AcbVendorConfig.Vendor vendor) {
        AdapterConfig config = limits.get(vendor);
        if (config == null || config.maxRequests < 0 || config.periodMinutes < 0) {
            return true;
        }
        Deque<Long> times = requestTimes.get(vendor);
        if (times == null) {
            times = new ArrayDeque<>();
            requestTimes.put(vendor, times);
        }
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && now - times.peekFirst() >= config.periodMinutes * 60000L) {
            times.pollFirst();
        }
        if (times.size() >= config.maxRequests) {
            return false;
        }
        times.addLast(now);
        return true;
    }
}
