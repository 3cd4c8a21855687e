/*
 * Interstitial placement manager that caches one InterstitialConfig per placement name, built from
 * the "interstitialAds" section of AdConfig, and hands out controllers through getController.
 * refreshConfigs rebuilds each cached entry, drops placements whose options are now empty, then
 * reloads all. isPlacementAvailable accepts a placement only when its preload strategy is
 * "session" or "app". createConfig and refreshConfigs synchronize on the instance, so they do not
 * interleave.
 */
package net.vallara.ads.interstitialad;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.loader.PlacementConfig;
import net.vallara.ads.loader.PlacementController;
import net.vallara.ads.loader.PlacementManager;

public class InterstitialDispatcher extends PlacementManager {

    private HashMap<String, InterstitialConfig> placementCache = new HashMap<>();

    protected PlacementController getController(Context context, String placement) {
        return getLoader(context, createConfig(placement));
    }

    /**
     * Replacing the value for an existing key does not change the map's structure, so iteration
     * continues safely. Removals go through the iterator for the same reason.
     */
    protected synchronized void refreshConfigs() {
        Iterator<Map.Entry<String, InterstitialConfig>> iterator = placementCache.entrySet().iterator();
        while (iterator.hasNext()) {
            String placement = iterator.next().getKey();
            InterstitialConfig config = InterstitialConfig.create(placement, AdConfig.getMap("interstitialAds", placement));
            if (config == null) {
                iterator.remove();
            } else {
                placementCache.put(placement, config);
            }
        }
        reloadAll();
    }

    @Override
    protected boolean isPlacementAvailable(String placement) {
        // A missing strategy reads as "", so the placement is unavailable; the comparison ignores
        // case.
        String strategy = AdConfig.optString("", "interstitialAds", placement, "preload", "strategy");
        return "session".equalsIgnoreCase(strategy) || "app".equalsIgnoreCase(strategy);
    }

    @Override
    protected synchronized PlacementConfig createConfig(String placement) {
        // A null placement gives a null config to getLoader.
        if (placement == null) return null;

        InterstitialConfig config = null;

        // Only non-null configs are cached, so a placement with no options is re-read from
        // AdConfig on every call.
        if (placementCache.get(placement) != null) {
            config = placementCache.get(placement);
        } else {
            config = InterstitialConfig.create(placement, AdConfig.getMap("interstitialAds", placement));
            if (config != null) {
                placementCache.put(placement, config);
            }
        }
        return config;
    }
}
