package net.vallara.ads.rewardad;

import java.util.Map;

import net.vallara.ads.loader.PlacementConfig;

/**
 * Reward ad settings of a placement
 */
public class RewardAdSettings extends PlacementConfig {

    /**
     * Protected so that instances come from create, which rejects a null or empty config.
     */
    protected RewardAdSettings(String placement, Map<String, ?> config) {
        super(placement, config);
    }

    /**
     * Create Reward ad settings for given placement name
     * @param placement Placement name
     * @param config a Map<String, ?> represents the config for the placement
     * @return RewardAdSettings or null if the config is null or empty
     */
    public static  RewardAdSettings create(String placement, Map<String, ?> config) {

        if (config == null || config.size() == 0) {
            return null;
        }

        return new RewardAdSettings(placement, config);
    }
}
