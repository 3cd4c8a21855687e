package net.vallara.ads.loader;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.AcbAd;

/**
 * A placement's pool of loaded ads, as the ad managers use it.
 */
public interface PlacementController {
    /**
     * Takes up to count pooled ads without loading; refill asks the pool to load up again to its
     * preload size afterwards.
     */
    List<AcbAd> fetchAds(int count, boolean refill);

    /**
     * Loads count more ads into the pool.
     */
    void preload(Context context, int count);
}
