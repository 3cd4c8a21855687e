/*
 * Process-wide singleton that resolves placement names to interstitial ads. fetch and preload look
 * up a PlacementController through the shared InterstitialDispatcher, and toInterstitialAds adapts
 * the loaded ads into AcbInterstitialAd objects. It also stores custom interstitial and content
 * layouts per placement and scene, keyed by lower-cased names with "default" fallbacks, plus a
 * static array of activity classes. init registers listeners for ad-config changes and for a local
 * country-code broadcast; both make the dispatcher re-read its configurations.
 * activePlacementInProcess calls init itself.
 */
package net.vallara.ads.interstitialad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.NativeInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.AcbInterstitialLayout;
import net.vallara.ads.loader.PlacementController;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

public class AcbInterstitialAdManager {

    private static Class[] placementActivities;
    private static AcbInterstitialAdManager instance = null;
    /**
     * The outer key is the lower-cased placement and the inner key the lower-cased scene;
     * "default" at either level serves as the fallback.
     */
    private Map<String, Map<String, AcbInterstitialLayout>> interstitialLayouts = new HashMap<>();
    private Map<String, Map<String, AcbContentLayout>> contentLayouts = new HashMap<>();
    private InterstitialDispatcher dispatcher = new InterstitialDispatcher();

    /**
     * The class Country code receiver.
     */
    class CountryCodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast of the registered action re-reads every cached placement
            // configuration.
            dispatcher.refreshConfigs();
        }
    }

    private CountryCodeReceiver receiver;

    private boolean initialized = false;

    private AcbInterstitialAdManager() {
    }

    /**
     * Interstitial ads pass through unchanged and native ads are wrapped. Express ads are wrapped
     * only at exactly 320x480, so a 320x50 express ad is dropped, as is any other ad type. The
     * result can therefore be shorter than the input.
     */
    static List<AcbInterstitialAd> toInterstitialAds(List<AcbAd> ads) {
        List<AcbInterstitialAd> interstitialAds = new ArrayList<>();
        for (AcbAd ad : ads) {
            if (ad instanceof AcbInterstitialAd) {
                interstitialAds.add((AcbInterstitialAd) ad);
            } else if (ad instanceof AcbNativeAd) {
                interstitialAds.add(new NativeInterstitialAd(ad.getVendorConfig(), (AcbNativeAd) ad));
            } else if (ad instanceof AcbExpressAd) {
                if (((AcbExpressAd) ad).getAdSize().getWidth() == 320
                        && ((AcbExpressAd) ad).getAdSize().getHeight() == 480) {
                    interstitialAds.add(new ExpressInterstitialAd(ad.getVendorConfig(), (AcbExpressAd) ad));
                }
            }
        }
        return interstitialAds;
    }

    public static AcbInterstitialAdLoader createLoaderWithPlacement(String placement) {
        return new AcbInterstitialAdLoader(placement);
    }

    /**
     * Returns an empty list when the dispatcher gives no controller. Because toInterstitialAds can
     * drop ads, the list may hold fewer than count entries even when ads were fetched.
     */
    public static List<AcbInterstitialAd> fetch(String placement, int count) {
        PlacementController dispatchController = getInstance().dispatchController(AcbApplicationHelper.getContext(),
                placement);
        return dispatchController == null ? new ArrayList<AcbInterstitialAd>() : toInterstitialAds(dispatchController.fetchAds(count, false));
    }

    /**
     * Gets the shared instance.
     *
     * @return the shared instance
     */
    public static synchronized AcbInterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new AcbInterstitialAdManager();
        }
        return instance;
    }

    /**
     * Non-positive counts and empty names are only logged; a null placement throws from length().
     */
    public static void preload(int count, String placement) {
        if (count <= 0 || placement.length() == 0) {
            AcbLog.d("Parameter is not legal");
        } else {
            PlacementController dispatchController = getInstance()
                    .dispatchController(AcbApplicationHelper.getContext(),
                            placement);
            if (dispatchController != null) {
                dispatchController.preload(AcbApplicationHelper.getContext(), count);
            }
        }
    }

    /**
     * Initialization is idempotent, so calling this repeatedly is harmless. A null or empty array
     * only initializes; otherwise the placements are enabled on the dispatcher and recorded in
     * AdConfig extra data.
     */
    public void activePlacementInProcess(String... placements) {
        AcbLog.i("SelmeTraInit","AcbInterstitialAdManager  activePlacementInProcess");
        getInstance().init(AcbApplicationHelper.getApplication());
        if (placements != null && placements.length > 0) {
            dispatcher.enablePlacements(placements);
            AdConfig.putExtraData(AdConfig.CONFIG_PLACEMENTS, placements);
        }
        AcbLog.i("SelmeTraInit","AcbInterstitialAdManager  activePlacementInProcess end");
    }

    public void deactivePlacementInProcess(String... placements) {
        AcbLog.i("SelmeTraInit","AcbInterstitialAdManager  deactivePlacementInProcess");
        if (placements != null && placements.length > 0) {
            dispatcher.disablePlacements(placements);
        }
        AcbLog.i("SelmeTraInit","AcbInterstitialAdManager  deactivePlacementInProcess end");
    }

    public PlacementController dispatchController(Context context, String placement) {
        return dispatcher.getController(context, placement);
    }

    /**
     * Lookup order is placement plus scene, then the placement's "default" scene, and only when
     * the placement has no map at all, the global "default"/"default" entry. For example,
     * setCustomLayout("Main", L, C) stores C under "main"/"default", so getContentLayout("MAIN",
     * "pause") returns C. A placement map with neither the scene nor "default" yields null.
     */
    public AcbContentLayout getContentLayout(@NonNull String placement, @NonNull String scene) {
        Map<String, AcbContentLayout> placementMap = contentLayouts.get(placement.toLowerCase());
        return placementMap == null ? (contentLayouts.get("default") == null ? null : contentLayouts.get("default").get("default"))
                : (placementMap.get(scene.toLowerCase()) == null ? placementMap.get("default") : placementMap.get(scene.toLowerCase()));
    }

    public InterstitialDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Same lookup order and case folding as getContentLayout, applied to the interstitial layouts.
     */
    public AcbInterstitialLayout getInterstitialLayout(@NonNull String placement, @NonNull String scene) {
        Map<String, AcbInterstitialLayout> placementMap = interstitialLayouts.get(placement.toLowerCase());
        return placementMap == null ? (interstitialLayouts.get("default") == null ? null : interstitialLayouts.get("default").get("default"))
                : (placementMap.get(scene.toLowerCase()) == null ? placementMap.get("default") : placementMap.get(scene.toLowerCase()));
    }

    public Class[] getPlacementActivityClasses() {
        return placementActivities;
    }

    /**
     * The synchronized flag check makes this run once, so later calls with another Application are
     * ignored. The receiver is registered on the LocalBroadcastManager of the application context.
     */
    public synchronized void init(Application application) {
        if (initialized) {
            return;
        }
        AcbLog.i("SelmeTraInit","AcbInterstitialAdManager  init");
        initialized = true;
        AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
            @Override
            public void onChanged() {
                dispatcher.refreshConfigs();
            }
        });

        // 监听国家和地区的变更
        IntentFilter intentFilter = new IntentFilter();
        // Broadcasts are only received when their action equals this string exactly.
        String ACTION_COUNTRYCODE_CHANGED = "net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED";
        intentFilter.addAction(ACTION_COUNTRYCODE_CHANGED);
        receiver = new CountryCodeReceiver();
        LocalBroadcastManager.getInstance(application.getApplicationContext())
                .registerReceiver(receiver, intentFilter);
        AcbLog.i("SelmeTraInit","AcbInterstitialAdManager  init  end");
    }

    /**
     * Both maps are updated together under the same lower-cased keys. Storing null for a scene
     * makes the lookups fall back to that placement's "default" entry.
     */
    public void setCustomLayout(@NonNull String placement, @NonNull String scene, AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout) {
        Map<String, AcbInterstitialLayout> interPlacementMap = interstitialLayouts.get(placement.toLowerCase());
        if (interPlacementMap == null) {
            interPlacementMap = new HashMap<>();
            interstitialLayouts.put(placement.toLowerCase(), interPlacementMap);
        }
        interPlacementMap.put(scene.toLowerCase(), interstitialLayout);
        Map<String, AcbContentLayout> contentPlacementMap = contentLayouts.get(placement.toLowerCase());
        if (contentPlacementMap == null) {
            contentPlacementMap = new HashMap<>();
            contentLayouts.put(placement.toLowerCase(), contentPlacementMap);
        }
        contentPlacementMap.put(scene.toLowerCase(), contentLayout);
    }

    public void setCustomLayout(@NonNull String placement, AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout) {
        setCustomLayout(placement, "default", interstitialLayout, contentLayout);
    }

    public void setCustomLayout(AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout) {
        setCustomLayout("default", interstitialLayout, contentLayout);
    }

    /**
     * The array is stored in a static field, so it is shared across instances and replaced whole
     * on each call.
     */
    public void setPlacementActivities(Class... activities) {
        AcbInterstitialAdManager.placementActivities = activities;
    }
}
