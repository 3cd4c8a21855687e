/*
 * Tests the loading layer below the ad managers. A per-placement AdLoader comes from
 * InterstitialDispatcher, built from JSON options or from AdConfig. preload fills the loader's
 * pool in the background, and idleUntil pumps the main looper until fetchAds hands ads over. The
 * AdMob and Facebook ad classes expose shown(), so tests can click and close the ad on screen and
 * check the listener events. Further tests cover a vendor that never answers, the duplicate filter
 * of a PlacementLoader request, and LoadFrequencyLimiter.
 */
package net.vallara.ads.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.LoadFrequencyLimiter;
import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbJsonParser;
import net.vallara.ads.interstitialad.InterstitialConfig;
import net.vallara.ads.interstitialad.InterstitialDispatcher;
import net.vallara.goldeneye.config.AcbAdConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh dispatcher per test; it returns a loader for a placement only after that placement
     * has been enabled.
     */
    private final InterstitialDispatcher dispatcher = new InterstitialDispatcher();
    private final List<AcbAd> ads = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        AcbApplicationHelper.init(app);
        // Every AdConfig lookup in these tests reads this config. Nothing resets it afterwards, so
        // the next setUp simply replaces it.
        AdConfig.setConfig(new AcbAdConfig(app, "SelmeTra", 360, "", "", "", 0, 1, "", null));
    }

    /**
     * Checks the condition before each round, so side-effecting conditions such as addAll run once
     * per round until they are true. Each round idles the main looper and sleeps 10 ms so
     * background loading can progress, and the test fails with "timed out" after about 5 s.
     */
    private static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Enables the placement, then parses the JSON options into a map and builds the loader from
     * it; the same path also serves non-interstitial vendors such as FacebookNative.
     */
    private AdLoader loaderFor(String placement, String options) {
        dispatcher.enablePlacements(placement);
        return dispatcher.getLoader(app, InterstitialConfig.create(placement,
                AcbJsonParser.parseMap(new ByteArrayInputStream(options.getBytes(StandardCharsets.UTF_8)))));
    }

    private void listen(AcbInterstitialAd ad) {
        ad.setInterstitialAdListener(new AcbInterstitialAd.IAcbInterstitialAdListener() {
            @Override
            public void onAdDisplayed() {
                events.add("displayed");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }
        });
    }

    @Test
    public void interstitialVendorsLoadInOrderAndReportDisplayClickAndClose() {
        AdLoader loader = dispatcher.getLoader(app, InterstitialConfig.create("Main", AdConfig.getMap("interstitialAds", "Main")));
        // The placement has not been enabled yet, so the dispatcher gives no loader.
        assertEquals(null, loader);
        dispatcher.enablePlacements("Main");
        loader = dispatcher.getLoader(app, InterstitialConfig.create("Main", AdConfig.getMap("interstitialAds", "Main")));
        loader.preload(app, 2);
        AdLoader pool = loader;
        // Asks only for the ads still missing; for example, with one ad already held it fetches 2
        // - 1 = 1. The condition holds only once something was added and the total reached two.
        idleUntil(() -> ads.addAll(pool.fetchAds(2 - ads.size(), false)) && ads.size() == 2);
        // The "Main" config must load AdMob first and Facebook second.
        assertEquals(AcbVendorConfig.Vendor.AdmobInterstitial, ads.get(0).getVendor());
        assertEquals(AcbVendorConfig.Vendor.FacebookInterstitial, ads.get(1).getVendor());

        for (AcbAd ad : ads) {
            listen((AcbInterstitialAd) ad);
            ((AcbInterstitialAd) ad).show();
            shadowOf(Looper.getMainLooper()).idle();
            // The test relies on the AdMob class's shown() being null again once its ad has
            // closed; otherwise the Facebook ad would take the AdMob branch and its events would
            // never fire.
            if (com.google.android.gms.ads.InterstitialAd.shown() != null) {
                com.google.android.gms.ads.InterstitialAd.shown().click();
                com.google.android.gms.ads.InterstitialAd.shown().close();
            } else {
                com.facebook.ads.InterstitialAd.shown().click();
                com.facebook.ads.InterstitialAd.shown().close();
            }
            // Delivers the callbacks posted to the main looper before the next ad is shown.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[displayed, clicked, closed, displayed, clicked, closed]", events.toString());
    }

    @Test
    public void showQuietlyShowsThroughBackgroundActivity() {
        AdLoader loader = loaderFor("Quiet", "{\"vendors\": [{\"name\": \"FacebookInterstitial\", \"ids\": [\"fb-quiet\"]}]}");
        loader.preload(app, 1);
        idleUntil(() -> ads.addAll(loader.fetchAds(1, false)));
        AcbInterstitialAd ad = (AcbInterstitialAd) ads.get(0);
        listen(ad);
        // showQuietly starts BackgroundActivity instead of showing the ad at once. Creating that
        // activity and idling is enough for "displayed".
        ad.showQuietly(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BackgroundActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(BackgroundActivity.class, started).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[displayed]", events.toString());
        com.facebook.ads.InterstitialAd.shown().close();
    }

    @Test
    public void aVendorThatDoesNotAnswerTimesOutAndTheNextOneLoads() {
        AdLoader loader = loaderFor("Slow", "{\"vendors\": [{\"name\": \"AdmobInterstitial\", \"ids\": [\"admob-noanswer\"]},"
                + " {\"name\": \"FacebookInterstitial\", \"ids\": [\"fb-slow\"]}]}");
        loader.preload(app, 1);
        // Gives the loader about 300 ms of real time. The AdMob unit never answers, so nothing is
        // in the pool yet.
        long settle = System.currentTimeMillis() + 300;
        idleUntil(() -> System.currentTimeMillis() > settle);
        assertTrue(loader.fetchAds(1, false).isEmpty());
        // Advances the main looper's clock by the AdMob adapter's configured loadTimeOut. This
        // fires the timeout, and the loader then moves on to the Facebook vendor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdConfig.getInteger("adAdapter", "admobinterstitial", "loadTimeOut")));
        idleUntil(() -> ads.addAll(loader.fetchAds(1, false)));
        assertEquals(AcbVendorConfig.Vendor.FacebookInterstitial, ads.get(0).getVendor());
    }

    @Test
    public void duplicateFilterHoldsBackAnEqualAdAndReturnsItToThePool() {
        // Both vendor entries are identical FacebookNative units, so with duplicateFilter on the
        // two ads they load are equal.
        AdLoader pool = loaderFor("Dup", "{\"duplicateFilter\": true, \"vendors\": [{\"name\": \"FacebookNative\", \"ids\": [\"fb-dup\"]},"
                + " {\"name\": \"FacebookNative\", \"ids\": [\"fb-dup\"]}]}");
        List<AcbError> finished = new ArrayList<>();
        // Points the request at this test's pool instead of the loader getLoader would otherwise
        // supply.
        PlacementLoader request = new PlacementLoader("Dup") {
            @Override
            protected AdLoader getLoader() {
                return pool;
            }
        };
        request.load(2, new PlacementLoader.LoadListener() {
            @Override
            public void onAdsLoaded(PlacementLoader loader, List<AcbAd> loaded) {
                ads.addAll(loaded);
            }

            @Override
            public void onLoadFailed(PlacementLoader loader, AcbError error) {
                finished.add(error);
            }
        });
        // The request for two ends through onLoadFailed with code 3 after delivering one ad.
        idleUntil(() -> !finished.isEmpty());
        assertEquals(1, ads.size());
        assertEquals(3, finished.get(0).getCode());
        List<AcbAd> returned = pool.fetchAds(2, false);
        assertEquals(1, returned.size());
        // The pool's ad is a different object equal to the delivered one: the held-back duplicate,
        // put back into the pool.
        assertTrue(returned.get(0) != ads.get(0) && returned.get(0).equals(ads.get(0)));
    }

    @Test
    public void aVendorIsHeldToTheRequestLimitItsAdapterDeclares() {
        AcbVendorConfig vendorConfig = AcbVendorConfig.createVendorConfig(
                AcbJsonParser.parseMap(new ByteArrayInputStream("{\"name\": \"FacebookRewardedVideo\"}".getBytes(StandardCharsets.UTF_8))), "p", null);
        // With these adapter limits, canLoad answers true twice and then false, so each call
        // counts as a request.
        vendorConfig.updateAdapterConfig(3600, 2, 1);
        assertTrue(LoadFrequencyLimiter.canLoad(app, vendorConfig.getVendor()));
        assertTrue(LoadFrequencyLimiter.canLoad(app, vendorConfig.getVendor()));
        assertFalse(LoadFrequencyLimiter.canLoad(app, vendorConfig.getVendor()));
    }
}
