/*
 * Provides the shared behavior of interstitial ads: subclasses implement show(), and the base
 * class adds an animated variant and a quiet path that starts a BackgroundActivity. It also holds
 * one optional listener, which doRelease clears. Subclasses report lifecycle through
 * onAdDisplayed, onAdClicked and onAdClosed. Each of these first forwards to the listener and then
 * logs analytics events. Display and click events are logged only for vendors whose lowercased
 * enum name ends in "interstitial" or "banner", while close is logged for every vendor.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;

public abstract class AcbInterstitialAd extends AcbAd {

    /**
     * Each constant carries the enter-animation resource id handed to overridePendingTransition;
     * ANIM_NULL uses 0, which Android treats as no animation.
     */
    public enum AnimType {
        ANIM_NULL(0);

        private int animId;

        AnimType(int animId) {
            this.animId = animId;
        }

        public int getAnimId() {
            return animId;
        }
    }

    public static final int LOAD_AD_FAILED_REASON_UNKNOWN = 1;
    public static final int LOAD_AD_FAILED_REASON_NETWORK_ERROR = 2;
    public static final int LOAD_AD_FAILED_REASON_NO_FILL = 3;
    public static final int LOAD_AD_FAILED_REASON_TOO_FREQUENTLY_FROM_SDK = 4;
    public static final int LOAD_AD_FAILED_REASON_SERVER_ERROR = 5;
    public static final int LOAD_AD_FAILED_REASON_INTERNAL_ERROR = 6;
    public static final int LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID = 7;
    public static final int LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT = 8;
    public static final int LOAD_AD_FAILED_REASON_ALREADY_CALLED = 10;
    public static final int LOAD_AD_FREQUENCY_INVALID = 11;

    public static final int LOAD_AD_FAILED_REASON_IDS_NOT_SET = 12;
    public static final int LOAD_AD_FAILED_REASON_NETWORK_TYPE_FORBID = 13;
    public static final int LOAD_RESOURCE_NOT_SUPPORT = 14;

    /**
     * Null until set and again after release; every callback checks it before use.
     */
    private IAcbInterstitialAdListener adListener;

    public AcbInterstitialAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // Clearing the listener after the superclass release means later callbacks from the
        // subclass reach no listener but still log analytics.
        setInterstitialAdListener(null);
    }

    public void setInterstitialAdListener(IAcbInterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No-op in the base class; subclasses that support a custom title override it.
     */
    public void setCustomTitle(final String title) {
    }

    public void setCustomSubtitle(final String subtitle) {
    }

    /**
     * overridePendingTransition affects the activity transition most recently started or finished,
     * so it is called after show() rather than before.
     */
    public void show(final Activity activity, AnimType animType) {
        show();
        activity.overridePendingTransition(animType.getAnimId(), 0);
    }

    public abstract void show();

    /**
     * The ad is stored statically before the activity starts so BackgroundActivity can pick it up.
     * FLAG_ACTIVITY_NEW_TASK allows a non-activity context, and SINGLE_TOP reuses an instance
     * already on top. Any Throwable is swallowed, so a failed start gives no callback.
     */
    public void showQuietly(Context context) {
        try {
            BackgroundActivity.setPendingAd(AcbInterstitialAd.this);
            Intent intent = new Intent(AcbApplicationHelper.getContext(), BackgroundActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    public void doShowQuietly() {
        show();
    }

    /**
     * Equality is identity only: true just for the same instance, false for another interstitial
     * even with the same configuration.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof AcbInterstitialAd)) {
            return false;
        }

        if (this == other) {
            return true;
        }

        return false;
    }

    public interface IAcbInterstitialAdListener {
        void onAdDisplayed();

        void onAdClosed();

        void onAdClicked();
    }


    /**
     * Example: a vendor enum name ending in INTERSTITIAL lowercases to "...interstitial" and
     * passes the filter. The placement-keyed map holds an empty value, and the same event name is
     * logged twice, once with the map and once with null.
     */
    protected void onAdClicked() {
        if (null != adListener) {
            adListener.onAdClicked();
        }
        String vendor = getVendor().name().toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(vendor)) {
            if (vendor.endsWith("interstitial") || vendor.endsWith("banner")) {
                AcbLog.d("AutopilotAdClick - " + vendor);
                sendAutopilotAdClickEvent();
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put(getVendorConfig().getPlacementName(), "");
                AcbAnalytics.logEventToAppsFlyer("lib_3", eventMap);
                AcbAnalytics.logEventToAppsFlyer("lib_3", null);
                AdEventTracker.logEvent("SelmeTra_AppShowAd", "click", null, getVendorConfig(), 1);
            }
        }
    }

    /**
     * Unlike display and click, the close event is logged for every vendor.
     */
    protected void onAdClosed() {
        if (null != adListener) {
            adListener.onAdClosed();
        }
        AdEventTracker.logEvent("SelmeTra_AppShowAd", "close", null, getVendorConfig(), 1);
    }

    protected void onAdDisplayed() {
        if (null != adListener) {
            adListener.onAdDisplayed();
        }
        String vendor = getVendor().name().toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(vendor)) {
            if (vendor.endsWith("interstitial") || vendor.endsWith("banner")) {
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put(getVendorConfig().getPlacementName(), "");
                AcbAnalytics.logEventToAppsFlyer("lib_2", eventMap);
                AcbAnalytics.logEventToAppsFlyer("lib_2", null);
                AdEventTracker.logEvent("SelmeTra_AppShowAd", "show_success", null, getVendorConfig(), 1);
            }
        }
    }
}
