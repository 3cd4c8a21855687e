// Stand-in for the maker's analytics library: every call is recorded in memory, in order, and logged.
package net.vallara.common.analytics;

import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AcbAnalytics {
    private static final List<String> events = new ArrayList<>();

    public static synchronized List<String> loggedEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized void clearLoggedEvents() {
        events.clear();
    }

    private static synchronized void record(Object... parts) {
        StringBuilder entry = new StringBuilder();
        for (Object part : parts) {
            entry.append(entry.length() == 0 ? "" : " ").append(part);
        }
        events.add(entry.toString());
        Log.i("AcbAnalytics", entry.toString());
    }

    public static void init() {
        record("init");
    }

    public static void start() {
        record("start");
    }

    public static void stop() {
        record("stop");
    }

    public static void startFlurry() {
        record("startFlurry");
    }

    public static void stopFlurry() {
        record("stopFlurry");
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        record("event", eventName, params);
    }

    public static void logEvent(String eventName, String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], i + 1 < keysAndValues.length ? keysAndValues[i + 1] : "");
        }
        record("event", eventName, params);
    }

    public static void logEventToAppsFlyer(String eventName, Map<String, Object> eventValues) {
        record("appsflyer", eventName, eventValues);
    }

    public static void logAppEventToAppsFlyer(int action, Map<String, Object> eventData) {
        record("appsflyer", action, eventData);
    }

    public static void logFBEvent(String eventName) {
        record("fb", eventName);
    }

    public static void logFBEvent(String eventName, double valueToSum) {
        record("fb", eventName, valueToSum);
    }

    public static void logFBEvent(String eventName, Bundle parameters) {
        record("fb", eventName, parameters);
    }

    public static void logFBEvent(String eventName, double valueToSum, Bundle parameters) {
        record("fb", eventName, valueToSum, parameters);
    }

    public static void logFBIAPUSDPurchaseEvent(String orderId, BigDecimal price) {
        record("fb purchase", orderId, price, "USD");
    }

    public static void logFBLoginEvent(Bundle params) {
        record("fb login", params);
    }

    public static void logFBSpentCreditsEvent(Bundle params, double valueToSum) {
        record("fb spentCredits", valueToSum, params);
    }

    public static void logGoogleAnalyticsEvent(String category, String action, String label, String eventName, Long value,
                                               Map<Integer, String> dimensions, Map<Integer, Float> metrics) {
        record("ga", eventName, category, action, label, value, dimensions, metrics);
    }
}
