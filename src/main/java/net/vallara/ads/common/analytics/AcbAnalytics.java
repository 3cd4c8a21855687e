/*
 * Forwards analytics calls to the same-named class in net.vallara.common.analytics, guarding each
 * call with a class-presence probe that runs every time. The logEvent overloads also require
 * EventLogConfig to enable event logging. The AppsFlyer, Facebook, Google Analytics and lifecycle
 * calls need only the probe.
 */
package net.vallara.ads.common.analytics;

import android.os.Bundle;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.EventLogConfig;

/**
 * Facade over net.vallara.common.analytics.AcbAnalytics. Every call does nothing when that
 * class is absent at runtime.
 */
public class AcbAnalytics {

    /**
     * Touching the class literal forces the class to load, and catching Throwable covers the
     * NoClassDefFoundError thrown when it is absent. The result is not cached, so every call
     * repeats the probe.
     */
    public static boolean supportAcbAnalytics() {
        boolean result = true;
        try {
            net.vallara.common.analytics.AcbAnalytics.class.getSimpleName();
        } catch (Throwable throwable) {
            result = false;
        }
        return result;
    }

    /**
     * Forwarded only when the probe succeeds, so calling init without the library does nothing
     * instead of throwing.
     */
    public static void init() {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.init();
        }
    }


    /**
     * Ignores its arguments; logEventToAppsFlyer is the method that forwards named events.
     */
    @Deprecated
    public static void logAppFlyerEvent(String eventName, Map<String, Object> eventValue) {
    }

    public static void logAppEventToAppsFlyer(int action, Map<String, Object> eventData) {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.logAppEventToAppsFlyer(action, eventData);
        }
    }


    public static void logEventToAppsFlyer(String eventName, Map<String, Object> eventValue) {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.logEventToAppsFlyer(eventName, eventValue);
        }
    }


    /**
     * Sends an empty map, so the event is logged with no parameters.
     */
    public static void logEvent(String eventName) {
        if (supportAcbAnalytics() && EventLogConfig.isLogEventEnabled()) {
            net.vallara.common.analytics.AcbAnalytics.logEvent(eventName, new HashMap<String, String>());
        }
    }

    /**
     * The varargs are passed on unchanged; how they pair into names and values is left to the
     * target class.
     */
    public static void logEvent(String eventName, String... eventValue) {
        if (supportAcbAnalytics() && EventLogConfig.isLogEventEnabled()) {
            net.vallara.common.analytics.AcbAnalytics.logEvent(eventName, eventValue);
        }
    }

    public static void logEvent(String eventName, Map<String, String> eventValue) {
        if (supportAcbAnalytics() && EventLogConfig.isLogEventEnabled()) {
            net.vallara.common.analytics.AcbAnalytics.logEvent(eventName, eventValue);
        }
    }

    public static void logFBIAPUSDPurchaseEvent(String orderId, BigDecimal price) {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.logFBIAPUSDPurchaseEvent(orderId, price);
        }
    }


    public static void logFBLoginEvent(Bundle params) {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.logFBLoginEvent(params);
        }
    }


    public static void logFBEvent(String eventName) {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName);
        }
    }


    public static
    void logFBEvent(String eventName, double valueToSum) {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName, valueToSum);
        }
    }


    public static void logFBEvent(String eventName, Bundle parameters) {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName, parameters);
        }
    }


    public static void logFBSpentCreditsEvent(Bundle params, double valueToSum) {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.logFBSpentCreditsEvent(params, valueToSum);
        }
    }


    public static
    void logFBEvent(String eventName, double valueToSum, Bundle parameters) {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName, valueToSum, parameters);
        }
    }

    /**
     * Every argument, including a null value or null maps, passes through without checks.
     */
    public static void logGoogleAnalyticsEvent(String category, String action, String label, String eventName,
                                               Long value,
                                               Map<Integer, String> customDimensions,
                                               Map<Integer, Float> customMetrics) {

        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.logGoogleAnalyticsEvent(category, action, label, eventName, value, customDimensions, customMetrics);
        }
    }

    /**
     * start and stop ignore EventLogConfig, unlike the logEvent overloads.
     */
    public static void start() {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.start();
        }
    }

    /**
     * Flurry has its own start and stop pair, and nothing here ties them to start and stop.
     */
    public static void startFlurry() {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.startFlurry();
        }
    }

    public static void stop() {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.stop();
        }
    }

    public static void stopFlurry() {
        if (supportAcbAnalytics()) {
            net.vallara.common.analytics.AcbAnalytics.stopFlurry();
        }
    }

}
