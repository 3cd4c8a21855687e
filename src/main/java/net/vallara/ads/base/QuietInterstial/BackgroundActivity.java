package net.vallara.ads.base.QuietInterstial;

import android.app.Activity;
import android.os.Bundle;

import net.vallara.ads.base.AcbInterstitialAd;

/**
 * Shows an interstitial without the app's own activity in front: AcbInterstitialAd.showQuietly
 * leaves the ad here and starts this activity, which shows it and steps aside.
 */
public class BackgroundActivity extends Activity {
    private static AcbInterstitialAd pendingAd;

    public static synchronized void setPendingAd(AcbInterstitialAd ad) {
        pendingAd = ad;
    }

    private static synchronized AcbInterstitialAd takePendingAd() {
        AcbInterstitialAd ad = pendingAd;
        pendingAd = null;
        return ad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AcbInterstitialAd ad = takePendingAd();
        if (ad != null) {
            ad.doShowQuietly();
        }
        finish();
    }
}
