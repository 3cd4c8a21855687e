package net.vallara.ads.interstitialad.ExpressInterstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import net.vallara.ads.R;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.AcbInterstitialLayout;

/**
 * Shows one express or native interstitial full screen, in the AcbInterstitialLayout set for its
 * placement or the built-in one, and closes on its close button or back.
 */
public class AcbInterstitialActivity extends Activity {
    private static ExpressInterstitialAd pendingAd;
    private ExpressInterstitialAd ad;

    static synchronized void setPendingAd(ExpressInterstitialAd ad) {
        pendingAd = ad;
    }

    private static synchronized ExpressInterstitialAd takePendingAd() {
        ExpressInterstitialAd ad = pendingAd;
        pendingAd = null;
        return ad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpressInterstitialAd shownAd = takePendingAd();
        if (shownAd == null) {
            finish();
            return;
        }
        AcbInterstitialLayout layout = AcbInterstitialAdManager.getInstance()
                .getInterstitialLayout(shownAd.getVendorConfig().getPlacementName(), ExpressInterstitialAd.SCENE);
        if (layout == null) {
            layout = new AcbInterstitialLayout(R.layout.acb_interstitial, R.id.acb_interstitial_close, R.id.acb_interstitial_ad_container);
        }
        setContentView(layout.getLayoutId());
        ad = shownAd;
        View adView = ad.createAdView(this);
        if (adView == null) {
            finish();
            return;
        }
        ((ViewGroup) findViewById(layout.getAdContainerId())).addView(adView);
        findViewById(layout.getCloseButtonId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ad.onAdDisplayed();
    }

    /**
     * Back closes the ad, whether or not the activity is its task's root.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Every way out (close button, back, an ad without a view) ends here; the ad hears of it once.
     */
    @Override
    public void finish() {
        super.finish();
        if (ad != null) {
            ExpressInterstitialAd closedAd = ad;
            ad = null;
            closedAd.onAdClosed();
        }
    }
}
