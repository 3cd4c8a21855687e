/*
 * Tests the interstitial loader and manager against the bundled placements. A load tries the
 * vendors in order and then finishes, and a cancelled load reports nothing. An inactive placement
 * and a zero count fail with their own codes, and preload fills the pool that fetch takes from.
 * Callbacks are recorded in events as "name vendor" or "name finished code". setUpSdk and waitFor
 * are also used by AcbExpressAdViewTest.
 */
package net.vallara.ads.interstitialad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.goldeneye.config.AcbAdConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcbInterstitialAdLoaderTest {
    private final List<String> events = new ArrayList<>();

    /**
     * The real config with the bundled placements, and fresh managers: the singletons would keep
     * the pools and layouts of earlier tests.
     */
    public static void setUpSdk(JSONObject localConfig, Class<?>... managers) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AcbApplicationHelper.init(app);
        // localConfig is passed through as the last argument; running the main looper afterwards
        // completes any work queued on it before the managers are reset.
        AdConfig.setConfig(new AcbAdConfig(app, "SelmeTra", 360, "", "", "", 0, 1, "", localConfig));
        shadowOf(getMainLooper()).idle();
        for (Class<?> manager : managers) {
            // Each class passed in needs a static field named "instance"; otherwise
            // getDeclaredField throws and the setup fails.
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Checks the condition first, so a condition that already holds returns at once. Between
     * checks it sleeps and runs the main looper, so callbacks posted there arrive. After 5 s it
     * fails with "timed out".
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        setUpSdk(null, AcbInterstitialAdManager.class);
    }

    /**
     * The manager's country receiver outlives the test (LocalBroadcastManager is static): with no
     * placement left on, it finds nothing to reload in later tests.
     */
    @After
    public void tearDown() {
        // All three placements the tests use are turned off, even those a given test never turned
        // on.
        AcbInterstitialAdManager.getInstance().deactivePlacementInProcess("Main", "Exit", "Native");
        shadowOf(getMainLooper()).idle();
        AdConfig.setConfig(null);
    }

    private void load(String name, String placement, int count) {
        AcbInterstitialAdManager.createLoaderWithPlacement(placement).load(count, recorder(name));
    }

    private AcbInterstitialAdLoader.AcbInterstitialAdLoadListener recorder(final String name) {
        return new AcbInterstitialAdLoader.AcbInterstitialAdLoadListener() {
            @Override
            public void onAdReceived(AcbInterstitialAdLoader loader, List<AcbInterstitialAd> ads) {
                for (AcbInterstitialAd ad : ads) {
                    events.add(name + " " + ad.getVendor());
                }
            }

            @Override
            public void onAdFinished(AcbInterstitialAdLoader loader, AcbError error) {
                // A null error prints as "null", so "name finished null" marks a successful
                // finish.
                events.add(name + " finished " + (error == null ? null : error.getCode()));
            }
        };
    }

    @Test
    public void loadGoesDownTheVendorsThenFinishesAndCancelledLoadsReportNothing() throws Exception {
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("Main");
        AcbInterstitialAdLoader cancelled = AcbInterstitialAdManager.createLoaderWithPlacement("Main");
        // Cancelled right away; nothing from this recorder may appear, which the exact list below
        // checks.
        cancelled.load(1, recorder("cancelled"));
        cancelled.cancel();
        load("main", "Main", 2);
        waitFor(() -> events.contains("main finished null"));
        // A count of 2 yields one ad from each vendor in config order, followed by a single finish
        // without an error.
        assertEquals(List.of("main AdmobInterstitial", "main FacebookInterstitial", "main finished null"), events);
    }

    @Test
    public void inactivePlacementAndBadCountFail() {
        // Loaded before activation, so the placement is still inactive: code 15; a zero count on
        // an active placement gives code 17.
        load("inactive", "Main", 1);
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("Main");
        load("zero", "Main", 0);
        // Delivers any callbacks queued on the main looper before the list is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("inactive finished 15", "zero finished 17"), events);
    }

    @Test
    public void preloadFillsThePoolThatFetchTakes() throws Exception {
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("Exit");
        AcbInterstitialAdManager.preload(1, "Exit");
        List<AcbInterstitialAd> fetched = new ArrayList<>();
        // addAll returns true only once fetch returns something, so the loop keeps fetching until
        // the preloaded ad is in the pool; asking for 2 yields only the 1 that was preloaded.
        waitFor(() -> fetched.addAll(AcbInterstitialAdManager.fetch("Exit", 2)));
        assertEquals(1, fetched.size());
        assertEquals("FacebookInterstitial", fetched.get(0).getVendor().name());
        // The first fetch emptied the pool.
        assertEquals(0, AcbInterstitialAdManager.fetch("Exit", 2).size());
    }
}
