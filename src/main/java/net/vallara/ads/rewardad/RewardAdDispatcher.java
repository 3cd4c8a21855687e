/*
 * Caches one RewardAdSettings per placement, built from the "rewardedAds" config map for that
 * name, and passes it to the inherited getLoader. createConfig fills the cache lazily.
 * reloadSettings rebuilds every cached entry, drops placements whose map is now missing or empty,
 * and then calls reloadAll.
 */
package net.vallara.ads.rewardad;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.loader.PlacementConfig;
import net.vallara.ads.loader.PlacementController;
import net.vallara.ads.loader.PlacementManager;

/**
 * Keeps the reward ad settings of each placement and hands out their loaders
 */
public class RewardAdDispatcher extends PlacementManager {

    /**
     * Read and written only inside the synchronized createConfig and reloadSettings.
     */
    private HashMap<String, RewardAdSettings> settingsByPlacement = new HashMap<>();

    protected PlacementController controllerFor(Context context, String placement) {
        return getLoader(context, createConfig(placement));
    }

    protected synchronized void reloadSettings() {

        // Walks with an explicit iterator so iterator.remove can drop entries; put on an existing
        // key only replaces the value, so the walk is not disturbed.
        Iterator<Map.Entry<String, RewardAdSettings>> iterator = settingsByPlacement.entrySet().iterator();
        while (iterator.hasNext()) {
            String placementName = iterator.next().getKey();
            RewardAdSettings settings =
                    RewardAdSettings.create(placementName, AdConfig.getMap("rewardedAds", placementName));
            if (settings != null) {
                settingsByPlacement.put(placementName, settings);
            } else {
                iterator.remove();
            }
        }
        reloadAll();
    }

    @Override
    protected boolean isPlacementAvailable(String placement) {
        // A missing value yields "", which is false; "SESSION" or "App" pass because case is
        // ignored.
        String preloadStrategy = AdConfig.optString("",
                "rewardedAds", placement, "preload", "strategy");
        return ("session".equalsIgnoreCase(preloadStrategy) || "app".equalsIgnoreCase(preloadStrategy));
    }

    @Override
    protected synchronized PlacementConfig  createConfig(String placement) {
        if (placement == null) {
            return null;
        }
        // A cached entry is returned even after the config changed, until reloadSettings rebuilds
        // it.
        if (settingsByPlacement.get(placement) != null) {
            return settingsByPlacement.get(placement);
        }
        RewardAdSettings settings = RewardAdSettings.create(placement, AdConfig.getMap("rewardedAds", placement));
        // A null result is not cached, so the next call looks up the config again.
        if (settings != null) {
            settingsByPlacement.put(placement, settings);
        }
        return settings;
    }
}
