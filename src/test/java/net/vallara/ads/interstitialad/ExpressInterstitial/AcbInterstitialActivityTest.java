package net.vallara.ads.interstitialad.ExpressInterstitial;

import static android.os.Looper.getMainLooper;
import static net.vallara.ads.interstitialad.AcbInterstitialAdLoaderTest.resetSingleton;
import static net.vallara.ads.interstitialad.AcbInterstitialAdLoaderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.download.ThemeManager;
import net.vallara.ads.expressad.nativead.NativeExpressAd;
import net.vallara.ads.interstitialad.AcbInterstitialAdLoader;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.interstitialad.NativeInterstitial.NativeInterstitialAd;
import net.vallara.ads.loader.PlacementController;
import net.vallara.goldeneye.config.AcbAdConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcbInterstitialActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AcbApplicationHelper.init(app);
        AdConfig.setConfig(new AcbAdConfig(app, "SelmeTra", 360, "", "", "", 0, 1, "", null));
        ThemeManager.getInstance().init(app);
        shadowOf(getMainLooper()).idle();
        resetSingleton(AcbInterstitialAdManager.class);
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("Native");
    }

    @After
    public void tearDown() {
        AdConfig.setConfig(null);
    }

    private AcbInterstitialAd loadNativeInterstitial() throws Exception {
        final List<AcbInterstitialAd> ads = new ArrayList<>();
        AcbInterstitialAdManager.createLoaderWithPlacement("Native").load(1, new AcbInterstitialAdLoader.AcbInterstitialAdLoadListener() {
            @Override
            public void onAdReceived(AcbInterstitialAdLoader loader, List<AcbInterstitialAd> received) {
                ads.addAll(received);
            }

            @Override
            public void onAdFinished(AcbInterstitialAdLoader loader, AcbError error) {
            }
        });
        waitFor(() -> !ads.isEmpty());
        return ads.get(0);
    }

    /**
     * Shows the ad and runs the activity its show() started, as the system would.
     */
    private Activity show(AcbInterstitialAd ad) {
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
        ad.show();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AcbInterstitialActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(AcbInterstitialActivity.class, started).setup().get();
    }

    @Test
    public void nativeAdShowsFullScreenReportsClickAndClosesWithTheButton() throws Exception {
        AcbInterstitialAd ad = loadNativeInterstitial();
        assertTrue(ad instanceof NativeInterstitialAd);
        Activity activity = show(ad);
        TextView title = activity.findViewById(R.id.ad_title);
        assertEquals("Ad fb-native-interstitial", title.getText().toString());
        title.performClick();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.acb_interstitial_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("displayed", "clicked", "closed"), events);
    }

    @Test
    public void customContentLayoutIsUsedAndBackCloses() throws Exception {
        AcbInterstitialAdManager.getInstance().setCustomLayout("Native", null, new AcbContentLayout(android.R.layout.simple_list_item_2,
                android.R.id.text1, android.R.id.text2, View.NO_ID, View.NO_ID, View.NO_ID, View.NO_ID));
        Activity activity = show(loadNativeInterstitial());
        assertEquals("Ad fb-native-interstitial", ((TextView) activity.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(null, activity.findViewById(R.id.ad_title));
        activity.onBackPressed();
        assertEquals(List.of("displayed", "closed"), events);
    }

    @Test
    public void expressAdShowsAt320x480() throws Exception {
        PlacementController pool = AcbInterstitialAdManager.getInstance().dispatchController(app, "Native");
        pool.preload(app, 1);
        List<AcbAd> nativeAds = new ArrayList<>();
        waitFor(() -> nativeAds.addAll(pool.fetchAds(1, false)));
        NativeExpressAd expressAd = new NativeExpressAd((AcbNativeAd) nativeAds.get(0));
        Activity activity = show(new ExpressInterstitialAd(expressAd.getVendorConfig(), expressAd));
        ViewGroup container = activity.findViewById(R.id.acb_interstitial_ad_container);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (320 * density), container.getChildAt(0).getLayoutParams().width);
        assertEquals((int) (480 * density), container.getChildAt(0).getLayoutParams().height);
        assertNotNull(activity.findViewById(R.id.ad_title));
        activity.findViewById(R.id.acb_interstitial_close).performClick();
        assertEquals(List.of("displayed", "closed"), events);
    }
}
