/*
 * Connects a Unity game to an ad SDK. Unity calls these methods to activate placements and to
 * preload, fetch or load ads into in-memory queues, then to show them, and the outcomes go back as
 * named UnityMessage events. Interstitials and reward videos each have a FIFO queue, a single
 * "showing" slot and a show lock. Express ads live in one view per placement, kept in a map; a
 * view must be created before prepare, switch, readiness checks or destroy do anything. The single
 * logSB buffer is shared scratch space for the placement methods and the load callbacks, and it is
 * emptied after each log call.
 */
package com.selmetra;

import android.util.Log;

import com.dalralio.framework.unity.UnityMessage;
import com.dalralio.framework.unity.UnityReflection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.AcbExpressAdManager;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.interstitialad.AcbInterstitialAdLoader;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.rewardad.AcbRewardAdLoader;
import net.vallara.ads.rewardad.AcbRewardAdManager;

public class UnitySelmeTraAdapter {

    private static UnitySelmeTraAdapter instance;

    /**
     * Creates the adapter on first call and returns that same object afterwards, so every caller
     * shares the queues, locks and buffers below.
     */
    public static UnitySelmeTraAdapter getInstance() {
        if (instance == null) {
            instance = new UnitySelmeTraAdapter();
        }
        return instance;
    }

    /**
     * Writes at DEBUG level only while enableLog is true; it starts as true, so logging is on
     * until setEnableLog(false) is called.
     */
    public void log(String tag, String log) {
        if (enableLog) {
            Log.println(Log.DEBUG, tag, log);
        }
    }

    public boolean enableLog = true;

    public void setEnableLog(boolean isEnable) {
        this.enableLog = isEnable;
    }



    /*****************************Interstitial*********************************************/
    private AcbInterstitialAdLoader interstitialAdLoader;
    /**
     * Replaced on every loadInterstitialAd call, together with interstitialAdLoader.
     */
    private AcbInterstitialAdLoader.AcbInterstitialAdLoadListener interstitialAdLoadListener;
    /**
     * Ads ready to show, in arrival order. fetchInterstitialAd and onAdReceived append to it,
     * showInterstitialAd takes from the front, and the clear methods release and remove entries.
     */
    private List<AcbInterstitialAd> loadedInterstitialAds = new ArrayList<AcbInterstitialAd>();
    /**
     * The ad handed to show(). It stays here until the ad closes or the next showInterstitialAd
     * call releases it.
     */
    private AcbInterstitialAd showingInterstitialAd;

    public void initInterstitialAds() {

    }


    /**
     * Passes the names to the manager, then joins them through logSB for the log. For example,
     * ["a","b"] logs "Active Placement: a, b, " with a trailing separator, and the buffer is then
     * emptied for its next user.
     */
    public void activateInterstitialAdPlacement(String[] placementNames) {

        log("UnitySelmeTra", "calling activateInterstitialAdPlacement");

        AcbInterstitialAdManager.getInstance().activePlacementInProcess(placementNames);

        for (String placementName : placementNames) {
            logSB.append(placementName).append(", ");
        }
        log("UnitySelmeTra", "Active Placement: " + logSB.toString());
        logSB.delete(0, logSB.length());
    }

    public void deactivateInterstitialAdPlacement(String[] placementNames) {
        log("UnitySelmeTra", "calling deactivateInterstitialAdPlacement");
        AcbInterstitialAdManager.getInstance().deactivePlacementInProcess(placementNames);

        for (String placementName : placementNames) {
            logSB.append(placementName).append(", ");
        }
        log("UnitySelmeTra", "DeActive Placement: " + logSB.toString());
        logSB.delete(0, logSB.length());
    }

    /**
     * Asks the manager to preload ads for the placement; fetchInterstitialAd later moves the
     * manager's ads into the local queue.
     */
    public void preloadInterstitialAd(String placementName, int count) {
        log("UnitySelmeTra", "Preloading interstitial Ad: " + placementName + " count = " + count);
        AcbInterstitialAdManager.preload(count, placementName);
    }

    public void fetchInterstitialAd(String placementName, int count) {
        // Appends whatever list the manager returns to the queue. The log prints that list itself,
        // not a count.
        List<AcbInterstitialAd> fetched = AcbInterstitialAdManager.fetch(placementName, count);
        log("UnitySelmeTra", "fetched " + fetched + " interstitial ads from pool.");
        loadedInterstitialAds.addAll(fetched);
    }

    /**
     * A count of zero or less returns null and starts nothing. Otherwise the loader and listener
     * fields are replaced, so cancelInterstitialLoading reaches only this latest loader.
     */
    public AcbInterstitialAdLoader loadInterstitialAd(String placementName, int count) {
        if (count <= 0) {
            return null;
        }
        log("UnitySelmeTra", "Start loading interstitial Ad: " + placementName + " count = " + count);
        interstitialAdLoader = AcbInterstitialAdManager.createLoaderWithPlacement(placementName);

        interstitialAdLoadListener = new AcbInterstitialAdLoader.AcbInterstitialAdLoadListener() {
            @Override
            public void onAdReceived(AcbInterstitialAdLoader loader, final List<AcbInterstitialAd> ads) {
                // Each received batch joins the end of the queue, and Unity gets
                // OnReceivedInterstitialAd for every batch.
                loadedInterstitialAds.addAll(ads);
                new UnityMessage("OnReceivedInterstitialAd").send();
                log("UnitySelmeTra", "onAdReceived()");
            }

            @Override
            public void onAdFinished(AcbInterstitialAdLoader acbInterstitialAdLoader, AcbError acbError) {

                // A null error is treated as a successful end of loading; any error's code,
                // message and userInfo are logged before the error event is sent.
                if (acbError == null) {
                    logSB.append("onAdFinished: error is null.\n");
                    new UnityMessage("OnLoadInterstitialAdComplete").send();
                } else {
                    logSB.append("onAdFinished: Error.\n error code: ").append(acbError.getCode()).append("\n");
                    logSB.append("  error message: ").append(acbError.getMessage()).append("\n");
                    logSB.append("  error userInfo: ").append(acbError.getUserInfo()).append("\n");
                    new UnityMessage("OnLoadInterstitialAdError").send();
                }
                log("UnitySelmeTra", logSB.toString());
                logSB.delete(0, logSB.length());

            }
        };
        interstitialAdLoader.load(count, interstitialAdLoadListener);
        return interstitialAdLoader;
    }

    /**
     * Cancels only the loader from the most recent loadInterstitialAd call; with no loader yet
     * this does nothing.
     */
    public void cancelInterstitialLoading() {
        if (interstitialAdLoader != null) {
            interstitialAdLoader.cancel();
        }
    }

    /**
     * Sets the field to null after releasing, so a later call (close callback, next show) does not
     * release the same ad twice.
     */
    private void releaseShowingInterstitial(){
        if (showingInterstitialAd != null) {
            log("UnitySelmeTra", "Releasing interstital ad");

            showingInterstitialAd.release();
            showingInterstitialAd = null;
        }
    }
    /**
     * Set when showInterstitialAd starts. It is cleared either when no ad is available or inside
     * the UI-thread runnable, so a call made in between returns at once and sends no event.
     */
    private boolean interstitialAdShowLock = false;

    public void showInterstitialAd(boolean showQuiet) {
        if (interstitialAdShowLock) return;
        interstitialAdShowLock = true;
        // Any ad still in the showing slot is released before a new one is picked.
        releaseShowingInterstitial();

        log("UnitySelmeTra", "Try to show interstitial Ad.\nLoaded ads count = " + loadedInterstitialAds.size());
        // Takes ads from the front until it finds one that is not expired; expired ones are
        // released and dropped. For example, with [expired A, fresh B], A is released and B is
        // shown, leaving the queue empty. If the queue runs out, OnShowInterstitialAdError is sent
        // and the lock is freed.
        while (showingInterstitialAd == null){
            if (loadedInterstitialAds.size() > 0) {
                showingInterstitialAd = loadedInterstitialAds.get(0);
                loadedInterstitialAds.remove(0);
                if (showingInterstitialAd.isExpired()){
                    showingInterstitialAd.release();
                    showingInterstitialAd = null;
                }
            } else {
                log("UnitySelmeTra", "No available ad to show.");
                new UnityMessage("OnShowInterstitialAdError").send();
                interstitialAdShowLock = false;
                return;
            }
        }

        // The callbacks read the showingInterstitialAd field when they run, not a captured local
        // copy.
        showingInterstitialAd.setInterstitialAdListener(new AcbInterstitialAd.IAcbInterstitialAdListener() {
            @Override
            public void onAdDisplayed() {
                log("UnitySelmeTra", "Interstitial ad displayed. Vendor: " + showingInterstitialAd.getVendor().name());
                new UnityMessage("OnShowInterstitialAd").send();
            }

            @Override
            public void onAdClicked() {
                log("UnitySelmeTra", "Interstitial ad clicked. Vendor: " + showingInterstitialAd.getVendor().name());
                new UnityMessage("OnClickInterstitialAd").send();
            }

            @Override
            public void onAdClosed() {
                log("UnitySelmeTra", "Interstitial ad closed. Vendor: " + showingInterstitialAd.getVendor().name());
                new UnityMessage("OnCloseInterstitialAd").send();
                // Freeing the slot on close leaves the next showInterstitialAd call nothing to
                // release.
                releaseShowingInterstitial();
            }
        });
        log("UnitySelmeTra", "Vendor: " + showingInterstitialAd.getVendor().name());

        // show() must run on the Unity activity's UI thread. The field is read again when the
        // runnable runs; if it is null by then, nothing is shown, but the lock is still cleared.
        UnityReflection.GetUnityActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showingInterstitialAd != null) {
                    log("UnitySelmeTra", "before showingInterstitialAd.show()");
                    showingInterstitialAd.show();
                } else {
                    log("UnitySelmeTra", "Thread conflict detected and taken care of.");
                }
                interstitialAdShowLock = false;
            }
        });
    }

    /**
     * Releases and removes every queued ad. The ad in the showing slot is not touched.
     */
    public void clearInterstitialAd(){
        if (loadedInterstitialAds.size() > 0) {
            for (AcbInterstitialAd ad : loadedInterstitialAds) {
                ad.release();
            }
            loadedInterstitialAds.clear();
        }
    }

    /**
     * Removes each expired ad through the iterator, so the list can change during the walk, then
     * releases it. Ads that are not expired keep their order.
     */
    public void clearExpiredInterstitialAd(){
        if (loadedInterstitialAds.size()> 0) {
            Iterator<AcbInterstitialAd> iterator = loadedInterstitialAds.iterator();
            while (iterator.hasNext()) {
                AcbInterstitialAd ad = iterator.next();
                if (ad.isExpired())
                {
                    iterator.remove();
                    ad.release();
                }
            }
        }
    }

    public int loadedInterstitialAdCount() {
        return loadedInterstitialAds.size();
    }

    /*********************************************End of Interstitial************************************************/

    /*****************************Reward Video*********************************************/

    private StringBuilder logSB = new StringBuilder();
    /**
     * Reward videos ready to show, filled and drained like loadedInterstitialAds.
     */
    private List<AcbRewardAd> loadedRewardVideo = new ArrayList<AcbRewardAd>();
    private AcbRewardAd showingRewardVideo = null;
    public void initRewardedVideo() {
    }

    private AcbRewardAdLoader.AcbRewardAdLoadListener rewardedVideoLoadListener;
    private AcbRewardAdLoader rewardedVideoloader;

    /**
     * Set by activateRewardVideoPlacement; showRewardVideo reloads from its first entry.
     */
    private String[] rewardAdPlacementNames;
    public void activateRewardVideoPlacement(String[] placementNames) {

        log("UnitySelmeTra","Calling activateRewardVideoPlacement");

        // Keeps the caller's array reference as given, so the array's first entry at show time is
        // the one used.
        rewardAdPlacementNames = placementNames;
        AcbRewardAdManager.getInstance().activePlacementInProcess(placementNames);

        for (String placementName : placementNames){
            logSB.append(placementName).append(", ");
        }
        log("UnitySelmeTra", "Active Placement: " + logSB.toString());
        logSB.delete(0, logSB.length());
    }

    public void deactivateRewardVideoPlacement(String[] placementNames) {
        log("UnitySelmeTra","Calling deactivateRewardVideoPlacement");
        AcbRewardAdManager.getInstance().deactivePlacementInProcess(placementNames);
        for (String placementName : placementNames){
            logSB.append(placementName).append(", ");
        }
        log("UnitySelmeTra", "DeActive Placement: " + logSB.toString());
        logSB.delete(0, logSB.length());
    }

    public void preloadRewardedVideo(String placementName, int count) {
        log("UnitySelmeTra", "Preloading reward video: " + placementName + " count = " + count);
        AcbRewardAdManager.preload(count, placementName);
    }

    public void fetchRewardedVideo(final String placementName, int count) {
        List<AcbRewardAd> fetched = AcbRewardAdManager.fetch(placementName,count);
        log("UnitySelmeTra", "fetched " + fetched + " reward video from pool.");
        loadedRewardVideo.addAll(fetched);
    }

    /**
     * Unlike loadInterstitialAd, there is no count check here: a loader is created and load is
     * called for any count. Each call replaces rewardedVideoloader and the listener.
     */
    public AcbRewardAdLoader loadRewardedVideo(final String placementName, int count) {
        rewardedVideoloader = AcbRewardAdManager.createLoaderWithPlacement(placementName);
        log("UnitySelmeTra", "Start loading reward video: " + placementName + " count = " + count);
        rewardedVideoLoadListener = new AcbRewardAdLoader.AcbRewardAdLoadListener() {
            @Override
            public void onAdReceived(AcbRewardAdLoader acbRewardAdLoader, List<AcbRewardAd> list) {
                logSB.append("onAdReceived: ").append(list.size()).append("\n");
                // Logs each received ad's vendor before the ads are queued.
                for (AcbRewardAd ad : list) {
                    logSB.append("adType: ").append(ad.getVendor()).append("\n");
                }
                // Only a non-empty list is queued, but OnReceivedRewardVideo is sent in both
                // cases.
                if (list != null && list.size() > 0) {
                    loadedRewardVideo.addAll(list);
                }
                log("UnitySelmeTra", logSB.toString());
                new UnityMessage("OnReceivedRewardVideo").send();
                logSB.delete(0, logSB.length());
            }

            @Override
            public void onAdFinished(AcbRewardAdLoader acbRewardAdLoader, AcbError acbError) {
                if (acbError == null) {
                    logSB.append("onAdFinished: error is null.\n");
                    new UnityMessage("OnLoadRewardVideoComplete").send();
                } else {

                    logSB.append("onAdFinished: Error.\n error code: ").append(acbError.getCode()).append("\n");
                    logSB.append("  error message: ").append(acbError.getMessage()).append("\n");
                    logSB.append("  error userInfo: ").append(acbError.getUserInfo()).append("\n");
                    new UnityMessage("OnLoadRewardVideoError").send();
                }
                log("UnitySelmeTra", logSB.toString());
                logSB.delete(0, logSB.length());

            }
        };
        rewardedVideoloader.load(count, rewardedVideoLoadListener);

        return rewardedVideoloader;
    }

    public void cancelRewardVideoLoading() {
        if (rewardedVideoloader != null) {
            rewardedVideoloader.cancel();
        }
    }

    /**
     * Nulls the slot after release so the close callback and the next show do not release the same
     * video twice.
     */
    private void releaseShowingVideo(){
        if (showingRewardVideo != null) {
            log("UnitySelmeTra", "Releasing reward video");
            showingRewardVideo.release();
            showingRewardVideo = null;
        }
    }
    private boolean rewardVideoShowLock = false;
    /**
     * Picks, locks and shows the same way as showInterstitialAd, and also starts one replacement
     * load. That load runs before show() is posted and replaces rewardedVideoloader, so
     * cancelRewardVideoLoading then cancels the replacement load.
     */
    public void showRewardVideo(boolean showQuiet) {
        if (rewardVideoShowLock) return;
        rewardVideoShowLock = true;
        releaseShowingVideo();

        log("UnitySelmeTra", "Try to show reward video.\nLoaded ads count = " + loadedRewardVideo.size());
        while (showingRewardVideo == null) {
            if (loadedRewardVideo.size() > 0) {
                showingRewardVideo = loadedRewardVideo.get(0);
                loadedRewardVideo.remove(0);
                if (showingRewardVideo.isExpired()){
                    showingRewardVideo.release();
                    showingRewardVideo = null;
                }
            } else {
                log("UnitySelmeTra", "No available ad to show.");
                new UnityMessage("OnShowRewardVideoError").send();
                rewardVideoShowLock = false;
                return;
            }
        }

        log("UnitySelmeTra", "Showing reward video, Vendor: " + showingRewardVideo.getVendor().name());
        showingRewardVideo.setRewardAdListener(new AcbRewardAd.IAcbRewardAdListener() {
            @Override
            public void onRewarded(int coinType) {
                log("UnitySelmeTra", "Reward Video rewarded. Vendor: " + showingRewardVideo.getVendor().name());
                new UnityMessage("OnVideoReward").send();
            }

            @Override
            public void onAdClicked() {
                log("UnitySelmeTra", "Reward Video clicked. Vendor: " + showingRewardVideo.getVendor().name());
                new UnityMessage("OnClickRewardVideo").send();
            }

            @Override
            public void onAdClosed() {
                log("UnitySelmeTra", "Reward Video closed. Vendor: " + showingRewardVideo.getVendor().name());
                new UnityMessage("OnCloseRewardVideo").send();
                releaseShowingVideo();
            }

            @Override
            public void onAdDisplay() {
                log("UnitySelmeTra", "Reward Video displayed. Vendor: " + showingRewardVideo.getVendor().name());
                new UnityMessage("OnShowRewardVideo").send();
            }
        });

        // Starts loading one replacement ad for the first placement passed to the most recent
        // activateRewardVideoPlacement; with no such placement nothing is reloaded.
        if (rewardAdPlacementNames != null && rewardAdPlacementNames.length > 0) {
            loadRewardedVideo(rewardAdPlacementNames[0], 1);
        }

        UnityReflection.GetUnityActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is read again on the UI thread; if it is null by then, nothing is
                // shown, and the lock is still released.
                if (showingRewardVideo != null) {
                    showingRewardVideo.show();
                } else {
                    log("UnitySelmeTra", "Thread conflict detected and taken care of.");
                }
                rewardVideoShowLock = false;
            }
        });
    }

    /**
     * Releases and empties the queue only; showingRewardVideo is left as it is.
     */
    public void clearRewardVideo(){
        if (loadedRewardVideo.size() > 0){
            for (AcbRewardAd ad : loadedRewardVideo){
                ad.release();
            }
            loadedRewardVideo.clear();
        }
    }
    /*********************************************End of Rward Video************************************************/

    /*********************************************Express Ad************************************************/

    private Map<String, AcbExpressAdView> expressAdview = new HashMap<String, AcbExpressAdView>();


    /**
     * Only forwards the names to the express ad manager. Unlike the other placement methods, there
     * is no logging and logSB is not used.
     */
    public void activateExpressAdPlacement(String[] placementNames){
        AcbExpressAdManager.getInstance().activePlacementInProcess(placementNames);
    }

    public void deactivateExpressAdPlacement(String[] placementNames){
        AcbExpressAdManager.getInstance().deactivePlacementInProcess(placementNames);
    }

    /**
     * Creates at most one view per placement name. A second call with a known name keeps the
     * existing view and its listener. The listener keeps the name so every event tells Unity which
     * placement it came from.
     */
    public void createExpressAdView(final String placementName){
        if (!expressAdview.containsKey(placementName)){
            AcbExpressAdView view = new AcbExpressAdView(UnityReflection.GetUnityActivity(), placementName);
            view.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
                private String viewPlacementName = placementName;
                @Override
                public void onAdShown(AcbExpressAdView acbExpressAdView) {
                    new UnityMessage("OnExpressAdShown").put("placementName",viewPlacementName).send();
                }

                @Override
                public void onAdClicked(AcbExpressAdView acbExpressAdView) {
                    new UnityMessage("OnExpressAdClicked").put("placementName",viewPlacementName).send();
                }
            });
            expressAdview.put(placementName, view );
        }
    }

    /**
     * Sends prepare outcomes tagged with the placement name given when it was built.
     */
    public class ExpressAdPrepareListener implements AcbExpressAdView.PrepareAdListener{
        private String viewPlacementName;

        public ExpressAdPrepareListener (String placementName){
            viewPlacementName = placementName;
        }

        @Override
        public void onAdReady(AcbExpressAdView acbExpressAdView) {
            new UnityMessage("OnExpressAdReady").put("placementName",viewPlacementName).send();
        }

        @Override
        public void onPrepareAdFailed(AcbExpressAdView acbExpressAdView) {
            new UnityMessage("OnExpressAdFailed").put("placementName",viewPlacementName).send();
        }
    }

    /**
     * Does nothing for a name without a created view. Each call attaches a new listener for that
     * placement.
     */
    public void prepareExpressAd(String placementName){
        if (expressAdview.containsKey(placementName)) {
            expressAdview.get(placementName).prepareAd(new ExpressAdPrepareListener(placementName));
        }
    }

    /**
     * Returns false for an unknown placement instead of looking up a missing view.
     */
    public boolean isExpressAdReady(String placementName){
        return expressAdview.containsKey(placementName) && expressAdview.get(placementName).isPreparedAdReady();
    }

    /**
     * Ignored for placements with no created view.
     */
    public void switchExpressAd(String placementName) {
        if (expressAdview.containsKey(placementName)) {
            expressAdview.get(placementName).switchAd();
        }
    }

    /**
     * Destroys the view, then drops it from the map, so createExpressAdView can build a new view
     * for the same name later.
     */
    public void destroyExpressAdView(String placementName) {
        if (expressAdview.containsKey(placementName)) {
            expressAdview.get(placementName).destroy();
            expressAdview.remove(placementName);
        }
    }

}
