/*
 * Runs express placements for the process. activePlacementInProcess first hooks config changes
 * once, then registers each placement's theme URL with ThemeManager, enables the placements in an
 * ExpressDispatcher and stores them in AdConfig extra data; deactivePlacementInProcess only
 * disables them. The dispatcher builds each placement's config from the "expressAds" section and
 * counts a placement as available only for a "session" or "app" preload strategy. AcbExpressAdView
 * gets a placement's pool through getLoader and converts loaded ads with toExpressAds.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.expressad.download.ThemeManager;
import net.vallara.ads.expressad.nativead.NativeExpressAd;
import net.vallara.ads.interstitialad.InterstitialConfig;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.PlacementConfig;
import net.vallara.ads.loader.PlacementManager;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

/**
 * Turns express placements (config section "expressAds") on and off, as the interstitial and
 * rewarded managers do, and keeps one pool per active placement. Placements get express vendor
 * configs (size, flashButton); a placement's "themeUrl" is registered with ThemeManager.
 */
public class AcbExpressAdManager {
    private static AcbExpressAdManager instance;
    private final ExpressDispatcher dispatcher = new ExpressDispatcher();
    private boolean initialized;

    private AcbExpressAdManager() {
    }

    public static synchronized AcbExpressAdManager getInstance() {
        if (instance == null) {
            instance = new AcbExpressAdManager();
        }
        return instance;
    }

    /**
     * Native ads are wrapped as NativeExpressAds, express ads pass unchanged, other ads are
     * dropped.
     */
    static List<AcbExpressAd> toExpressAds(List<AcbAd> ads) {
        // Keeps the loaded order, e.g. [native, other, express] becomes [wrapped native, express].
        List<AcbExpressAd> expressAds = new ArrayList<>();
        for (AcbAd ad : ads) {
            // The native check comes first, so an ad that is also an AcbExpressAd is still
            // wrapped.
            if (ad instanceof AcbNativeAd) {
                expressAds.add(new NativeExpressAd((AcbNativeAd) ad));
            } else if (ad instanceof AcbExpressAd) {
                expressAds.add((AcbExpressAd) ad);
            }
        }
        return expressAds;
    }

    public void activePlacementInProcess(String... placements) {
        // Runs before the empty check, so even a call with no placements hooks config changes.
        init();
        if (placements != null && placements.length > 0) {
            for (String placement : placements) {
                // A missing themeUrl gives "" and no registration; themes are registered before
                // the placements are enabled.
                String themeUrl = AdConfig.optString("", "expressAds", placement, "themeUrl");
                if (!TextUtils.isEmpty(themeUrl)) {
                    ThemeManager.getInstance().registerThemeInfo(placement, new ThemeManager.NativeThemeInfo(themeUrl));
                }
            }
            dispatcher.enablePlacements(placements);
            AdConfig.putExtraData(AdConfig.CONFIG_PLACEMENTS, placements);
        }
    }

    /**
     * Does not call init and leaves registered themes in ThemeManager.
     */
    public void deactivePlacementInProcess(String... placements) {
        if (placements != null && placements.length > 0) {
            dispatcher.disablePlacements(placements);
        }
    }

    /**
     * The placement's pool while it is active; null otherwise.
     */
    AdLoader getLoader(Context context, String placement) {
        // Builds a new config from the current AdConfig on each call.
        return dispatcher.getLoader(context, dispatcher.createConfig(placement));
    }

    /**
     * Once per process: config changes reach the pools.
     */
    private synchronized void init() {
        // The flag under synchronized means concurrent first calls add only one listener.
        if (!initialized) {
            initialized = true;
            AcbLog.i("SelmeTraInit", "AcbExpressAdManager init");
            AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
                @Override
                public void onChanged() {
                    // Any config change reloads every pool, not only the express placements whose
                    // settings changed.
                    dispatcher.reloadAll();
                }
            });
        }
    }

    private static class ExpressDispatcher extends PlacementManager {
        @Override
        protected PlacementConfig createConfig(String placement) {
            // Express placements reuse InterstitialConfig, read from their "expressAds" entry.
            return InterstitialConfig.create(placement, AdConfig.getMap("expressAds", placement));
        }

        @Override
        protected boolean isPlacementAvailable(String placement) {
            String strategy = AdConfig.optString("", "expressAds", placement, "preload", "strategy");
            // Matching ignores case, so "Session" counts; a missing strategy reads as "" and makes
            // the placement unavailable.
            return "session".equalsIgnoreCase(strategy) || "app".equalsIgnoreCase(strategy);
        }
    }
}
