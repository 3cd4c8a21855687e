package net.vallara.ads.rewardad;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.PlacementLoader;

/**
 * One load request of rewarded videos for a placement. Videos arrive through onAdReceived, possibly
 * in several parts; onAdFinished ends the request, with null when it was met.
 */
public class AcbRewardAdLoader extends PlacementLoader {

    public interface AcbRewardAdLoadListener {
        void onAdReceived(AcbRewardAdLoader loader, List<AcbRewardAd> ads);

        void onAdFinished(AcbRewardAdLoader loader, AcbError error);
    }

    AcbRewardAdLoader(String placement) {
        super(placement);
    }

    /**
     * The placement's pool while the placement is active; null otherwise.
     */
    @Override
    protected AdLoader getLoader() {
        if (loader == null) {
            loader = (AdLoader) AcbRewardAdManager.getInstance().dispatchController(context, placement);
        }
        return loader;
    }

    public void load(int count, final AcbRewardAdLoadListener listener) {
        load(count, new LoadListener() {
            @Override
            public void onAdsLoaded(PlacementLoader loader, List<AcbAd> ads) {
                if (listener != null) {
                    listener.onAdReceived(AcbRewardAdLoader.this, AcbRewardAdManager.filterRewardAds(ads));
                }
            }

            @Override
            public void onLoadFailed(PlacementLoader loader, AcbError error) {
                if (listener != null) {
                    listener.onAdFinished(AcbRewardAdLoader.this, error);
                }
            }
        });
    }
}
