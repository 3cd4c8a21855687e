/*
 * Wraps an already loaded Facebook InterstitialAd as the library's interstitial ad. It takes over
 * the SDK listener and forwards click, display and dismissal to the base class. It also records
 * millisecond timestamps for show, display, impression and click. For the one placement whose name
 * equals sharedPlacementName, the gaps between these moments are logged as bucketed analytics
 * events. Release detaches the listener and destroys the SDK ad.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Facebook interstitial Ad
 */

public class FacebookInterstitialAd extends AcbInterstitialAd {

    /**
     * Static, so all instances share it; while it is null or empty, no timing events are logged.
     */
    public static String sharedPlacementName = null;

    private InterstitialAd interstitialAd;

    /**
     * Each timestamp stays 0 until its event happens, so a gap measured before its start event
     * uses 0 as the start.
     */
    private long showTime;
    private long displayTime;
    private long impressionTime;
    private long clickTime;



    public FacebookInterstitialAd(AcbVendorConfig vendorConfig, InterstitialAd interstitialAd) {
        super(vendorConfig);
        this.interstitialAd = interstitialAd;
        // Replaces the listener the adapter set during loading, so post-load events now reach this
        // object.
        this.interstitialAd.setAdListener(adListener);
    }


    @Override
    public void show() {

        AcbLog.i("AcbFBInterstitialAd", "show(), interstitialAd = " + interstitialAd);
        if (null != interstitialAd) {
            AcbLog.i("AcbFBInterstitialAd", "showAd(), interstitialAd.isLoaded() = " + interstitialAd.isAdLoaded());
            // An ad that is not loaded is not shown, but showTime is still recorded.
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
            showTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        if (interstitialAd != null) {
            // The listener is cleared before destroy so that no late SDK callback reaches this
            // released object.
            interstitialAd.setAdListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {

        // Load and error events are ignored here because loading already finished in the adapter.
        @Override
        public void onError(Ad ad, AdError adError) {

        }

        @Override
        public void onAdLoaded(Ad ad) {
        }

        @Override
        public void onAdClicked(Ad ad) {
            AcbLog.i("AcbFBInterstitialAd", "onAdClicked(), user click the Ad");
            FacebookInterstitialAd.this.onAdClicked();
            // The click time is compared against each earlier moment: impression, display and
            // show.
            clickTime = System.currentTimeMillis();
            logTimingEvent("impression_click", impressionTime, clickTime);
            logTimingEvent("display_click", displayTime, clickTime);
            logTimingEvent("adShow_click", showTime, clickTime);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            AcbLog.i("AcbFBInterstitialAd", "onInterstitialDismissed(), user closed the Ad");
            onAdClosed();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            AcbLog.i("AcbFBInterstitialAd", "onInterstitialDisplayed(), Ad display");
            onAdDisplayed();
            displayTime = System.currentTimeMillis();
            logTimingEvent("adShow_display", showTime, displayTime);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            impressionTime = System.currentTimeMillis();
            logTimingEvent("adShow_impression", showTime, impressionTime);
        }
    };

    private void logTimingEvent(String eventName, long startTime, long endTime) {
        // Logs only when a shared placement name is set, the config has a placement name, and the
        // two are equal.
        if (TextUtils.isEmpty(sharedPlacementName)) {
            return;
        }

        if (getVendorConfig() == null || getVendorConfig().getPlacementName() == null) {
            return;
        }

        if (!sharedPlacementName.equals(getVendorConfig().getPlacementName())) {
            return;
        }

        // Needs at least one placement id, which is appended to the placement name to form the
        // event category.
        if (getVendorConfig().getPlamentId().length > 0) {
            long elapsed = endTime - startTime;
            String bucket;

            // Buckets are upper bounds in milliseconds; for example, 650 ms falls in "700", a
            // negative gap gives "0", and 3000 ms or more gives "3sUP".
            if (elapsed < 0) {
                bucket = "0";
            }
            else if (elapsed < 100) {
                bucket = "100";
            }
            else if (elapsed < 200) {
                bucket = "200";
            }
            else if (elapsed < 500) {
                bucket = "500";
            }
            else if (elapsed < 700) {
                bucket = "700";
            }
            else if (elapsed < 1000) {
                bucket = "1000";
            }
            else if (elapsed < 1500) {
                bucket = "1500";
            }
            else if (elapsed < 2000) {
                bucket = "2000";
            }
            else if (elapsed < 3000) {
                bucket = "3000";
            }
            else {
                bucket = "3sUP";
            }

            AcbAnalytics.logEvent(getVendorConfig().getPlacementName() + getVendorConfig().getPlamentId()[0], eventName, bucket);
        }
    }
}
