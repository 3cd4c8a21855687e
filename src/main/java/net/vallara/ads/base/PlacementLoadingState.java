package net.vallara.ads.base;

import java.util.HashSet;
import java.util.Set;

/**
 * Which placements have an app load request running, for the app to ask.
 */
public class PlacementLoadingState {
    private static final Set<String> loadingPlacements = new HashSet<>();

    public static synchronized void setLoading(String placement, boolean loading) {
        if (loading) {
            loadingPlacements.add(placement);
        } else {
            loadingPlacements.remove(placement);
        }
    }

    public static synchronized boolean isLoading(String placement) {
        return loadingPlacements.contains(placement);
    }
}
