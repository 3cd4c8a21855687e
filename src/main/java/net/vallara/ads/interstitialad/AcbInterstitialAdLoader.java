package net.vallara.ads.interstitialad;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.PlacementLoader;

/**
 * One load request of interstitials for a placement. Ads arrive through onAdReceived, possibly in
 * several parts; onAdFinished ends the request, with null when it was met.
 */
public class AcbInterstitialAdLoader extends PlacementLoader {

    public interface AcbInterstitialAdLoadListener {
        void onAdReceived(AcbInterstitialAdLoader loader, List<AcbInterstitialAd> ads);

        void onAdFinished(AcbInterstitialAdLoader loader, AcbError error);
    }

    AcbInterstitialAdLoader(String placement) {
        super(placement);
    }

    /**
     * The placement's pool while the placement is active; null otherwise.
     */
    @Override
    protected AdLoader getLoader() {
        if (loader == null) {
            loader = (AdLoader) AcbInterstitialAdManager.getInstance().dispatchController(context, placement);
        }
        return loader;
    }

    public void load(int count, final AcbInterstitialAdLoadListener listener) {
        load(count, new LoadListener() {
            @Override
            public void onAdsLoaded(PlacementLoader loader, List<AcbAd> ads) {
                if (listener != null) {
                    listener.onAdReceived(AcbInterstitialAdLoader.this, AcbInterstitialAdManager.toInterstitialAds(ads));
                }
            }

            @Override
            public void onLoadFailed(PlacementLoader loader, AcbError error) {
                if (listener != null) {
                    listener.onAdFinished(AcbInterstitialAdLoader.this, error);
                }
            }
        });
    }
}
