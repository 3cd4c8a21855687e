/*
 * Tests reward-ad placements through the AcbRewardAdManager singleton: loading, showing, error
 * codes, session pools with expiry, and cancel. load() creates a placement loader whose listener
 * collects received ads and records how the request finished. show() registers a listener that
 * logs display, click, reward and close, then lets a callback drive the vendor ad. Because the
 * manager outlives each test, setUp and tearDown reload its cached settings against the config in
 * force and deactivate the placements the tests use.
 */
package net.vallara.ads.rewardad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.goldeneye.config.AcbAdConfig;
import net.vallara.goldeneye.config.ConfigStore;

import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AcbRewardAdManagerTest {
    private final List<AcbRewardAd> received = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Null after a finished request means it succeeded; finished stays false until onAdFinished
     * has been called.
     */
    private AcbError finishedError;
    private boolean finished;

    @Before
    public void setUp() {
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        AdConfig.setConfig(new AcbAdConfig(RuntimeEnvironment.getApplication(), "SelmeTra", 360, "", "", "", 0, 1, "", null));
        // The manager outlives a test; its cached placement settings must follow this test's config.
        AcbRewardAdManager.getInstance().getDispatcher().reloadSettings();
    }

    @After
    public void tearDown() {
        // Deactivates both placements the tests activate, so the singleton does not keep them
        // active into later tests.
        AcbRewardAdManager.getInstance().deactivePlacementInProcess("Reward", "Bonus");
        // Leaves the manager's cached settings as the bundled config gives them, for later tests.
        ConfigStore.setLocalConfig(RuntimeEnvironment.getApplication(), "SelmeTra", "{}");
        // The loop idles before it checks, so a condition that is already true still pumps the
        // main looper once, letting the local config write take effect before the reload.
        idleUntil(() -> true);
        AcbRewardAdManager.getInstance().getDispatcher().reloadSettings();
        AdConfig.setConfig(null);
    }

    /**
     * Unlike the loop in the loader tests, this one idles first and checks afterwards, then throws
     * "timed out" once 5 s have passed.
     */
    static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("timed out");
    }

    private AcbRewardAdLoader load(String placement, int count) {
        AcbRewardAdLoader loader = AcbRewardAdManager.createLoaderWithPlacement(placement);
        // onAdReceived may add to received more than once; only onAdFinished marks the request as
        // done.
        loader.load(count, new AcbRewardAdLoader.AcbRewardAdLoadListener() {
            @Override
            public void onAdReceived(AcbRewardAdLoader loader, List<AcbRewardAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbRewardAdLoader loader, AcbError error) {
                finished = true;
                finishedError = error;
            }
        });
        return loader;
    }

    /**
     * Waits up to 5 s for onAdDisplay, runs watch to click, watch and close the vendor ad, then
     * waits up to 5 s for onAdClosed.
     */
    private void show(AcbRewardAd ad, Runnable watch) {
        ad.setRewardAdListener(new AcbRewardAd.IAcbRewardAdListener() {
            @Override
            public void onRewarded(int coinType) {
                events.add("reward");
            }

            @Override
            public void onAdClicked() {
                events.add("click");
            }

            @Override
            public void onAdClosed() {
                events.add("close");
            }

            @Override
            public void onAdDisplay() {
                events.add("display");
            }
        });
        ad.show();
        idleUntil(() -> events.contains("display"));
        watch.run();
        idleUntil(() -> events.contains("close"));
    }

    @Test
    public void loadDeliversBothVendorsWhoseAdsReportToTheirListener() {
        AcbRewardAdManager.getInstance().activePlacementInProcess("Reward");
        load("Reward", 2);
        idleUntil(() -> finished);
        assertNull(finishedError);
        assertEquals(2, received.size());
        // The "Reward" placement delivers its Facebook ad before its AdMob ad.
        assertEquals(AcbVendorConfig.Vendor.FacebookRewardedVideo, received.get(0).getVendor());
        assertEquals(AcbVendorConfig.Vendor.AdmobRewardedVideo, received.get(1).getVendor());

        show(received.get(0), () -> {
            com.facebook.ads.RewardedVideoAd.shown().click();
            com.facebook.ads.RewardedVideoAd.shown().watchToEnd();
            com.facebook.ads.RewardedVideoAd.shown().close();
        });
        // Watching to the end triggers onRewarded between the click and the close.
        assertEquals("[display, click, reward, close]", events.toString());
        events.clear();
        show(received.get(1), () -> {
            com.google.android.gms.ads.reward.RewardedVideoAd.shown().click();
            com.google.android.gms.ads.reward.RewardedVideoAd.shown().watchToEnd();
            com.google.android.gms.ads.reward.RewardedVideoAd.shown().close();
        });
        assertEquals("[display, click, reward, close]", events.toString());
    }

    @Test
    public void requestsThatCannotBeServedEndWithTheirError() {
        load("Unknown", 1);
        idleUntil(() -> finished);
        // A placement that is unknown and was never activated ends with error 15.
        assertEquals(15, finishedError.getCode());

        // idleUntil waits on this flag, so it is cleared before each new request.
        finished = false;
        AcbRewardAdManager.getInstance().activePlacementInProcess("Reward");
        // A request for zero ads ends with error 17.
        load("Reward", 0);
        idleUntil(() -> finished);
        assertEquals(17, finishedError.getCode());

        // An empty ad unit id: AdMob answers "invalid request", which the adapter reports as 7.
        ConfigStore.setLocalConfig(RuntimeEnvironment.getApplication(), "SelmeTra",
                "{\"Bonus\": {\"vendors\": [{\"name\": \"AdmobRewardedVideo\", \"ids\": [\"\"]}]}}");
        // The write is applied asynchronously, so this waits for it. A list holding one empty
        // string prints as [], which is why the check looks for "ids=[]".
        idleUntil(() -> AdConfig.getList("rewardedAds", "Bonus", "vendors").toString().contains("ids=[]"));
        finished = false;
        // The placement is activated only after the new vendor list is in place.
        AcbRewardAdManager.getInstance().activePlacementInProcess("Bonus");
        load("Bonus", 1);
        idleUntil(() -> finished);
        assertEquals(7, finishedError.getCode());
        assertTrue(received.isEmpty());
    }

    @Test
    public void sessionPlacementFillsItsPoolAndExpiredAdsAreDropped() {
        AcbRewardAdManager.getInstance().activePlacementInProcess("Bonus");
        List<AcbRewardAd> pooled = new ArrayList<>();
        // Activating the session placement alone fills its pool; asking for two yields one.
        idleUntil(() -> pooled.addAll(AcbRewardAdManager.fetch("Bonus", 2)));
        assertEquals(1, pooled.size());

        AcbRewardAdManager.preload(1, "Bonus");
        idleUntil(() -> MobileAds.getRewardedVideoAdInstance(RuntimeEnvironment.getApplication()).isLoaded());
        shadowOf(Looper.getMainLooper()).idle();
        // 1801 seconds is one second past 30 minutes. The fetch then coming back empty shows that
        // the pooled ad counts as expired by that point.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1801));
        assertTrue(AcbRewardAdManager.fetch("Bonus", 1).isEmpty());
    }

    @Test
    public void cancelStopsDelivery() {
        AcbRewardAdManager.getInstance().activePlacementInProcess("Reward");
        // Cancels at once, then waits 500 ms of real time; neither listener callback may fire.
        load("Reward", 1).cancel();
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(received.isEmpty());
        assertTrue(!finished);
    }
}
