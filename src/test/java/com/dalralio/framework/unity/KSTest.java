/*
 * Drives the Unity bridge under Robolectric by feeding text command lines to a UnityExample.Host,
 * then collecting the messages UnityPlayer received and checking their method names in order.
 * Every test starts from an initialized SDK with all placements off and no ads held, because setUp
 * runs the same cleanup as tearDown. host.run also returns query results, such as loaded ad counts
 * or readiness, which tests compare directly.
 */
package com.dalralio.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmetra.UnitySelmeTraAdapter;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job of the Unity bridge, driven through KS as Unity drives it; the assertions are on the
 * messages the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class KSTest {
    private UnityExample.Host host;

    @Before
    public void setUp() throws Exception {
        host = new UnityExample.Host();
        // Initialization runs before each test; the cleanup that follows also takes whatever
        // messages it produced.
        run("initializeGoldenEye {}");
        tearDown();
    }

    /**
     * The SDK's managers outlive a test: each test starts and ends with no ad held and no placement on.
     */
    @After
    public void tearDown() throws Exception {
        // Placement lists are newline-separated inside one JSON string.
        run("clearInterstitialAd {}", "clearRewardedVideo {}", "destroyExpressAdView {\"placementName\": \"Express\"}",
                "deactivateInterstitialAdPlacement {\"placementNames\": \"Main\\nExit\\nNative\"}",
                "deactivateRewardedVideoPlacement {\"placementNames\": \"Reward\\nBonus\"}",
                "deactivateExpressAdPlacement {\"placementNames\": \"Express\"}");
    }

    /**
     * Runs the lines and returns the names of the messages the game received meanwhile.
     */
    private List<String> run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
        List<String> names = new ArrayList<>();
        // Each message pairs the Unity object name with the method name, and every one must go to
        // the KS object.
        for (String[] message : UnityPlayer.takeMessages()) {
            assertEquals(KS.DALRALIO_UNITY_OBJECT, message[0]);
            names.add(message[1]);
        }
        return names;
    }

    private static String placement(String name) {
        // A request for one ad from the named placement.
        return "{\"placementName\": \"" + name + "\", \"loadCount\": 1}";
    }

    @Test
    public void startServesTheBundledConfig() {
        assertEquals(RuntimeEnvironment.getApplication(), AcbApplicationHelper.getContext());
        // Main comes from the bundled config's interstitial section.
        assertTrue(AdConfig.getMap("interstitialAds").containsKey("Main"));
    }

    @Test
    public void logsOnlyWhileLoggingIsOn() throws Exception {
        run("setEnableLog {\"enableLog\": false}", "LogFromUnity {\"tag\": \"Game\", \"message\": \"off\"}",
                "setEnableLog {\"enableLog\": true}", "LogFromUnity {\"tag\": \"Game\", \"message\": \"on\"}");
        // The line logged while logging was off leaves no trace, so only "on" is recorded.
        assertEquals(1, ShadowLog.getLogsForTag("Game").size());
        assertEquals("on", ShadowLog.getLogsForTag("Game").get(0).msg);
    }

    @Test
    public void activatingAPreloadingPlacementFillsItsPool() throws Exception {
        // Exit preloads: after activation one ad is already pooled, so the fetch gets it without
        // any load line.
        run("activateInterstitialAdPlacement {\"placementNames\": \"Exit\"}", "fetchInterstitialAd " + placement("Exit"));
        assertEquals(1, host.run("loadedInterstitialAdCount"));
        // After deactivation the fetch adds nothing, so the count still shows only the ad held
        // from before.
        run("deactivateInterstitialAdPlacement {\"placementNames\": \"Exit\"}", "fetchInterstitialAd " + placement("Exit"));
        assertEquals(1, host.run("loadedInterstitialAdCount"));
    }

    @Test
    public void loadingInterstitialsReportsEachBatchThenTheEnd() throws Exception {
        // Two ads arrive in two receive messages before the single completion message.
        assertEquals(List.of("OnReceivedInterstitialAd", "OnReceivedInterstitialAd", "OnLoadInterstitialAdComplete"),
                run("activateInterstitialAdPlacement {\"placementNames\": \"Main\"}",
                        "loadInterstitialAd {\"placementName\": \"Main\", \"loadCount\": 2}"));
        // A placement missing from the config gets only an error.
        assertEquals(List.of("OnLoadInterstitialAdError"), run("loadInterstitialAd " + placement("Nowhere")));
        // A count of zero sends nothing, and a load cancelled on the same line sends nothing
        // either, so the count stays at the two loaded above.
        assertEquals(List.of(), run("loadInterstitialAd {\"placementName\": \"Main\", \"loadCount\": 0}",
                "loadInterstitialAd " + placement("Main") + " ; cancelInterstitialLoading"));
        assertEquals(2, host.run("loadedInterstitialAdCount"));
    }

    @Test
    public void preloadedInterstitialsAreFetchedFromThePool() throws Exception {
        // Preloading and fetching send no messages; the fetched ad is counted as loaded.
        assertEquals(List.of(), run("activateInterstitialAdPlacement {\"placementNames\": \"Main\"}",
                "preloadInterstitialAd " + placement("Main"), "fetchInterstitialAd " + placement("Main")));
        assertEquals(1, host.run("loadedInterstitialAdCount"));
    }

    @Test
    public void showingInterstitialsReportsDisplayClickAndClose() throws Exception {
        // With no ad loaded, a show reports an error.
        assertEquals(List.of("OnShowInterstitialAdError"), run("showInterstitialAd {}"));
        run("activateInterstitialAdPlacement {\"placementNames\": \"Main\\nNative\"}",
                "loadInterstitialAd {\"placementName\": \"Main\", \"loadCount\": 2}", "loadInterstitialAd " + placement("Native"));
        List<String> shown = List.of("OnShowInterstitialAd", "OnClickInterstitialAd", "OnCloseInterstitialAd");
        // AdMob, Facebook, then a Facebook native ad in the SDK's full-screen activity.
        for (int i = 0; i < 3; i++) {
            // Each round shows one of the three loaded ads, so after three rounds none is left.
            assertEquals(shown, run("showInterstitialAd {}", "person click", "person close"));
        }
        assertEquals(0, host.run("loadedInterstitialAdCount"));
    }

    @Test
    public void expiredInterstitialsAreSkippedAndCleared() throws Exception {
        // The first ad is loaded before the wait and the second after it, so only the first is
        // past its lifetime when shown.
        run("activateInterstitialAdPlacement {\"placementNames\": \"Main\"}", "loadInterstitialAd " + placement("Main"), "wait 3601",
                "loadInterstitialAd " + placement("Main"));
        assertEquals(List.of("OnShowInterstitialAd"), run("showInterstitialAd {}"));
        // The count is zero after one show, so the expired ad was dropped rather than kept.
        assertEquals(0, host.run("loadedInterstitialAdCount"));
        run("person close", "loadInterstitialAd " + placement("Main"), "wait 3601", "loadInterstitialAd " + placement("Main"),
                "clearExpiredInterstitialAd");
        // clearExpiredInterstitialAd removes only the ad loaded before the wait, leaving the fresh
        // one.
        assertEquals(1, host.run("loadedInterstitialAdCount"));
        run("clearInterstitialAd {}");
        assertEquals(0, host.run("loadedInterstitialAdCount"));
    }

    @Test
    public void rewardedPlacementsLoadPreloadAndFetch() throws Exception {
        // Bonus is activated too so it can be fetched and preloaded below.
        assertEquals(List.of("OnReceivedRewardVideo", "OnReceivedRewardVideo", "OnLoadRewardVideoComplete"),
                run("activateRewardedVideoPlacement {\"placementNames\": \"Reward\\nBonus\"}",
                        "loadRewardedVideo {\"placementName\": \"Reward\", \"loadCount\": 2}"));
        assertEquals(List.of("OnLoadRewardVideoError"), run("loadRewardedVideo " + placement("Nowhere")));
        // None of these reports to the game: fetch and preload only move ads in and out of the
        // pool.
        assertEquals(List.of(), run("fetchRewardedVideo " + placement("Bonus"), "preloadRewardedVideo " + placement("Bonus"),
                "fetchRewardedVideo " + placement("Bonus"), "deactivateRewardedVideoPlacement {\"placementNames\": \"Bonus\"}"));
    }

    @Test
    public void showingRewardedVideosReportsDisplayRewardClickAndClose() throws Exception {
        // Active but empty, the placement has nothing to show.
        assertEquals(List.of("OnShowRewardVideoError"), run("activateRewardedVideoPlacement {\"placementNames\": \"Reward\"}",
                "showRewardedVideo {}"));
        run("loadRewardedVideo {\"placementName\": \"Reward\", \"loadCount\": 2}");
        // Facebook, then AdMob; each show also loads one replacement from Reward.
        for (int i = 0; i < 2; i++) {
            assertEquals(List.of("OnShowRewardVideo", "OnReceivedRewardVideo", "OnLoadRewardVideoComplete"), run("showRewardedVideo {}"));
            assertEquals(List.of("OnClickRewardVideo", "OnVideoReward", "OnCloseRewardVideo"),
                    run("person click", "person watch", "person close"));
        }
        // With no placement named by the last activation, a show loads no replacement.
        UnitySelmeTraAdapter.getInstance().activateRewardVideoPlacement(new String[0]);
        // No receive or completion message follows the show this time.
        assertEquals(List.of("OnShowRewardVideo", "OnCloseRewardVideo"), run("showRewardedVideo {}", "person close"));
    }

    @Test
    public void expressViewsPrepareSwitchAndReportClicks() throws Exception {
        String express = "{\"placementName\": \"Express\"}";
        // Before its placement is activated, the express view cannot be prepared.
        assertEquals(List.of("OnExpressAdFailed"), run("createExpressAdView " + express, "prepareExpressAd " + express));
        run("activateExpressAdPlacement {\"placementNames\": \"Express\"}");
        assertEquals(false, host.run("isExpressAdReady " + express));
        assertEquals(List.of("OnExpressAdReady"), run("prepareExpressAd " + express));
        assertEquals(true, host.run("isExpressAdReady " + express));
        // Switching puts the prepared ad on screen, and the click goes to it.
        assertEquals(List.of("OnExpressAdShown", "OnExpressAdClicked"), run("switchExpressAd " + express, "person click"));
        run("destroyExpressAdView " + express);
        // After destroy the view is no longer ready.
        assertEquals(false, host.run("isExpressAdReady " + express));
    }
}
