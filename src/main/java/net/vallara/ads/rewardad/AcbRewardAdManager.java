/*
 * Gives reward-ad callers one shared entry point. The static helpers turn a placement into a
 * PlacementController through the shared RewardAdDispatcher, then either fetch ads from it,
 * keeping only AcbRewardAd instances, or ask it to preload. activePlacementInProcess first runs
 * init, which subscribes the dispatcher to config changes and to local country code broadcasts so
 * it reloads its settings. It then enables the given placements and records them as extra config
 * data. deactivePlacementInProcess only disables placements and leaves what init registered in
 * place.
 */
package net.vallara.ads.rewardad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loader.PlacementController;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

public class AcbRewardAdManager {

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    private static volatile AcbRewardAdManager instance = null;
    /**
     * Static and shared by all callers; it stays null until setPlacementActivities runs, and until
     * then containsPlacementActivity returns false.
     */
    private static Class[] placementActivities;

    public static AcbRewardAdManager getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops a
        // thread that waited on the lock from creating a second manager.
        if (instance == null) {
            synchronized (AcbRewardAdManager.class) {
                if (instance == null) {
                    instance = new AcbRewardAdManager();
                }
            }
        }

        return instance;
    }

    /**
     * Keeps the input order and drops every ad that is not an AcbRewardAd. For example, [reward A,
     * other B, reward C] gives [A, C], and an empty list gives an empty list.
     */
    static List<AcbRewardAd> filterRewardAds(final List<AcbAd> selmeTra) {
        final List<AcbRewardAd> acbRewardAds = new ArrayList<>();

        for (final AcbAd acbAd : selmeTra) {
            if (acbAd instanceof AcbRewardAd) {
                acbRewardAds.add((AcbRewardAd) acbAd);
            }
        }

        return acbRewardAds;
    }

    /**
     * Builds a new loader on each call; nothing is cached here.
     */
    public static AcbRewardAdLoader createLoaderWithPlacement(final String placement) {
        return new AcbRewardAdLoader(placement);
    }

    /**
     * Fetch RewardAds of the placement; empty if the placement has no loader
     */
    public static List<AcbRewardAd> fetch(final String placement, final int preferCount) {
        // A null controller gives a fresh empty list; otherwise preferCount and false are passed
        // straight to fetchAds and the result is filtered.
        PlacementController controller = getInstance().dispatchController(AcbApplicationHelper.getContext(), placement);
        return controller == null ? new ArrayList<AcbRewardAd>() : filterRewardAds(controller.fetchAds(preferCount, false));
    }

    /**
     * Preload RewardAds of the placement
     */
    public static void preload(final int num, final String placement) {
        // placement must not be null because length() is called on it. A count of zero or less, or
        // an empty name, is only logged.
        if (num <= 0 || placement.length() == 0) {
            AcbLog.d("Parameter is not legal");
            return;
        }
        PlacementController controller = getInstance().dispatchController(AcbApplicationHelper.getContext(), placement);
        if (controller != null) {
            controller.preload(AcbApplicationHelper.getContext(), num);
        }
    }

    public void activePlacementInProcess(String... placements) {
        AcbLog.i("SelmeTraInit", "AcbRewardAdManager  activePlacementInProcess ");

        // init checks its initialized flag, so calling this repeatedly registers the listener and
        // receiver once.
        AcbRewardAdManager.getInstance().init(AcbApplicationHelper.getApplication());
        // With null or no placements only init runs; nothing is enabled or stored.
        if (placements != null && placements.length > 0) {
            dispatcher.enablePlacements(placements);
            AdConfig.putExtraData(AdConfig.CONFIG_PLACEMENTS, placements);
        }

        AcbLog.i("SelmeTraInit", "AcbRewardAdManager  activePlacementInProcess  end");
    }

    /**
     * Compares against fully qualified names from Class.getName(), so "a.b.MyActivity" matches but
     * "MyActivity" does not. The name list is rebuilt on every call.
     */
    public boolean containsPlacementActivity(final String className) {
        if (placementActivities != null) {
            List<String> clsNames = new ArrayList<String>();
            for (Class clazz : placementActivities) {
                clsNames.add(clazz.getName());
            }
            return clsNames.contains(className);
        } else {
            return false;
        }
    }

    public void deactivePlacementInProcess(String... placements) {

        AcbLog.i("SelmeTraInit", "AcbRewardAdManager  deactivePlacementInProcess ");
        // Null or empty input does nothing, and the config listener and receiver stay registered
        // either way.
        if (placements != null && placements.length > 0) {
            dispatcher.disablePlacements(placements);
        }
        AcbLog.i("SelmeTraInit", "AcbRewardAdManager  deactivePlacementInProcess  end");
    }

    private AcbRewardAdManager() {

    }

    /**
     * One dispatcher per manager, shared through getInstance by all the static helpers.
     */
    private RewardAdDispatcher dispatcher = new RewardAdDispatcher();
    private boolean initialized;

    private CountryCodeReceiver countryCodeReceiver;

    /**
     * Reaches the dispatcher's protected controllerFor, which is visible because both classes are
     * in the same package.
     */
    public PlacementController dispatchController(Context context, String placement) {
        return dispatcher.controllerFor(context, placement);
    }

    public RewardAdDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Initializes the manager once: reloads the dispatcher settings on config and country code changes
     */
    public synchronized void init(final Application application) {
        // Only the first call registers anything; later calls ignore their application argument.
        if (!initialized) {
            AcbLog.i("SelmeTraInit", "AcbRewardAdManager  init ");

            initialized = true;
            AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
                @Override
                public void onChanged() {
                    dispatcher.reloadSettings();
                }
            });
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED");
            countryCodeReceiver = new CountryCodeReceiver();
            // LocalBroadcastManager delivers only broadcasts sent inside this process, and the
            // receiver is never unregistered here.
            LocalBroadcastManager.getInstance(application.getApplicationContext()).registerReceiver(countryCodeReceiver, intentFilter);
            AcbLog.i("SelmeTraInit", "AcbRewardAdManager  init  end");
        }
    }

    /**
     * A non-static inner class, so onReceive can reach the enclosing manager's dispatcher.
     */
    class CountryCodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatcher.reloadSettings();
        }
    }

    /**
     * Replaces the static array on each call. A call with no arguments stores an empty array, so
     * every lookup then returns false.
     */
    public void setPlacementActivities(Class... activities) {
        AcbRewardAdManager.placementActivities = activities;
    }
}
