/*
 * Wraps one loaded AdMob interstitial and turns its SDK callbacks into the base ad's events:
 * opening reports a display, leaving the app reports a click, and closing reports a close. show()
 * forwards to the SDK only when the ad has finished loading. doRelease() detaches the listener and
 * drops the SDK object, after which show() does nothing.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AdmobInterstitialAd extends AcbInterstitialAd
{
    protected InterstitialAd interstitialAd;

    public AdmobInterstitialAd(AcbVendorConfig vendorConfig, InterstitialAd ad)
    {
        super(vendorConfig);
        this.interstitialAd = ad;
        // The listener field initializer has already run here, because instance initializers
        // execute right after super(), so a non-null listener is attached.
        this.interstitialAd.setAdListener(listener);
    }

    @Override
    protected void doRelease()
    {
        super.doRelease();
        if (interstitialAd != null)
        {
            interstitialAd.setAdListener(null);
            listener = null;
            interstitialAd = null;
        }
    }

    @Override
    public void show()
    {
        AcbLog.i("AcbAdmobInterstitialAd", "show(), interstitialAd = " + interstitialAd);
        if (interstitialAd != null)
        {
            AcbLog.i("AcbAdmobInterstitialAd", "showAd(), interstitialAd.isLoaded() = " + interstitialAd.isLoaded());
            if (interstitialAd.isLoaded())
            {
                interstitialAd.show();
            }
        }
    }

    private AdListener listener = new AdListener()
    {
        @Override
        public void onAdClosed()
        {
            AcbLog.i("AcbAdmobInterstitialAd", "onAdClosed(), user close the Ad");
            AdmobInterstitialAd.this.onAdClosed();
        }

        @Override
        public void onAdLeftApplication()
        {
            AcbLog.i("AcbAdmobInterstitialAd", "onAdLeftApplication(), user click the Ad");
            // Leaving the application is the signal counted as a click.
            AdmobInterstitialAd.this.onAdClicked();
        }

        @Override
        public void onAdOpened()
        {
            AcbLog.i("AcbAdmobInterstitialAd", "onAdOpened(), Ad display");
            onAdDisplayed();
        }
    };

}
