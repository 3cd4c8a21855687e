package net.vallara.ads.interstitialad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.goldeneye.config.AcbAdConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcbInterstitialAdLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AcbApplicationHelper.init(app);
        AdConfig.setConfig(new AcbAdConfig(app, "SelmeTra", 360, "", "", "", 0, 1, "", null));
        shadowOf(getMainLooper()).idle();
        resetSingleton(AcbInterstitialAdManager.class);
    }

    @After
    public void tearDown() {
        AdConfig.setConfig(null);
    }

    /**
     * A fresh manager per test: the singleton would keep pools and layouts of earlier tests.
     */
    public static void resetSingleton(Class<?> manager) throws Exception {
        Field instance = manager.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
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
                events.add(name + " finished " + (error == null ? null : error.getCode()));
            }
        };
    }

    @Test
    public void loadGoesDownTheVendorsThenFinishes() throws Exception {
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("Main");
        AcbInterstitialAdManager.createLoaderWithPlacement("Main").load(2, recorder("main"));
        waitFor(() -> events.contains("main finished null"));
        assertEquals(Arrays.asList("main AdmobInterstitial", "main FacebookInterstitial", "main finished null"), events);
    }

    @Test
    public void inactivePlacementAndBadCountFail() {
        AcbInterstitialAdManager.createLoaderWithPlacement("Main").load(1, recorder("inactive"));
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("Main");
        AcbInterstitialAdManager.createLoaderWithPlacement("Main").load(0, recorder("zero"));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("inactive finished 15", "zero finished 17"), events);
    }

    @Test
    public void preloadFillsThePoolThatFetchTakes() throws Exception {
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("Exit");
        AcbInterstitialAdManager.preload(1, "Exit");
        List<AcbInterstitialAd> fetched = new ArrayList<>();
        waitFor(() -> fetched.addAll(AcbInterstitialAdManager.fetch("Exit", 2)));
        assertEquals(1, fetched.size());
        assertEquals("FacebookInterstitial", fetched.get(0).getVendor().name());
        assertEquals(0, AcbInterstitialAdManager.fetch("Exit", 2).size());
    }

    @Test
    public void cancelledLoadReportsNothing() throws Exception {
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("Main");
        AcbInterstitialAdLoader cancelled = AcbInterstitialAdManager.createLoaderWithPlacement("Main");
        cancelled.load(1, recorder("cancelled"));
        cancelled.cancel();
        AcbInterstitialAdManager.createLoaderWithPlacement("Main").load(1, recorder("other"));
        waitFor(() -> events.contains("other finished null"));
        assertEquals(Arrays.asList("other AdmobInterstitial", "other finished null"), events);
    }
}
