/*
 * Drives interstitial ads of the "Native" placement through the full-screen
 * AcbInterstitialActivity under Robolectric. Each test first gets an ad from the pool that setUp
 * preloads, then hands it to show(). show() registers a listener that appends to the shared events
 * list, calls show() on the ad, and builds the activity from the intent that call started. The
 * tests then check the activity's views and sizes and the exact order of the listener events.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial;

import static android.os.Looper.getMainLooper;
import static net.vallara.ads.interstitialad.AcbInterstitialAdLoaderTest.waitFor;
import static org.junit.Assert.*;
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
import net.vallara.ads.expressad.download.ThemeManager;
import net.vallara.ads.expressad.nativead.NativeExpressAd;
import net.vallara.ads.interstitialad.AcbInterstitialAdLoaderTest;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.interstitialad.NativeInterstitial.NativeInterstitialAd;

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
    /**
     * Listener callbacks append here in the order they arrive, and each test asserts on the whole
     * list; JUnit 4 creates a new instance per test, so the list starts empty.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reuses the loader tests' SDK setup; the placement is then activated and one ad preloaded
        // into it, in that order.
        AcbInterstitialAdLoaderTest.setUpSdk(null, AcbInterstitialAdManager.class);
        ThemeManager.getInstance().init(app);
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("Native");
        AcbInterstitialAdManager.preload(1, "Native");
    }

    @After
    public void tearDown() {
        // Resets the shared SDK state through the loader tests' own tearDown, so the next test
        // starts from setUp again.
        new AcbInterstitialAdLoaderTest().tearDown();
    }

    /**
     * true takes the manager's wrapped interstitial from fetch(); false takes the raw ad straight
     * from the placement's dispatch controller, which the express test needs as an AcbNativeAd.
     * The lambda is true only once addAll actually added an ad.
     */
    private AcbAd pooledAd(boolean asInterstitial) throws Exception {
        List<AcbAd> ads = new ArrayList<>();
        waitFor(() -> ads.addAll(asInterstitial ? AcbInterstitialAdManager.fetch("Native", 1)
                : AcbInterstitialAdManager.getInstance().dispatchController(app, "Native").fetchAds(1, false)));
        return ads.get(0);
    }

    private AcbInterstitialAd nativeInterstitial() throws Exception {
        AcbAd ad = pooledAd(true);
        // The "Native" placement must hand out its native ad wrapped as a NativeInterstitialAd, or
        // the casts and views below do not apply.
        assertTrue(ad instanceof NativeInterstitialAd);
        return (AcbInterstitialAd) ad;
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
        // Pops the intent that show() started. It must carry FLAG_ACTIVITY_NEW_TASK, because
        // Android needs that flag when an activity is started from an application context rather
        // than from an activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup() takes the activity through create, start and resume, as the system would.
        return Robolectric.buildActivity(AcbInterstitialActivity.class, started).setup().get();
    }

    /**
     * Throws if the id is missing or is not a TextView, which fails the test as well.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nativeAdShowsFullScreenReportsClickAndClosesWithTheButton() throws Exception {
        Activity activity = show(nativeInterstitial());
        assertEquals("Ad fb-native-interstitial", text(activity, R.id.ad_title));
        // Clicking the title counts as an ad click; idling the main looper then runs any posted
        // callback, so "clicked" is recorded before the close.
        activity.findViewById(R.id.ad_title).performClick();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.acb_interstitial_close).performClick();
        // The close button both finishes the activity and reports onAdClosed.
        assertTrue(activity.isFinishing());
        assertEquals(List.of("displayed", "clicked", "closed"), events);
    }

    @Test
    public void customContentLayoutIsUsedAndBackCloses() throws Exception {
        // Uses the platform's two-line list item as the content layout, maps two views to text1
        // and text2, and sets the other four to View.NO_ID; the activity must then put the title
        // into text1.
        AcbInterstitialAdManager.getInstance().setCustomLayout("Native", null, new AcbContentLayout(android.R.layout.simple_list_item_2,
                android.R.id.text1, android.R.id.text2, View.NO_ID, View.NO_ID, View.NO_ID, View.NO_ID));
        Activity activity = show(nativeInterstitial());
        assertEquals("Ad fb-native-interstitial", text(activity, android.R.id.text1));
        // Back alone closes the ad, so "closed" follows "displayed" with no click.
        activity.onBackPressed();
        assertEquals(List.of("displayed", "closed"), events);
    }

    @Test
    public void expressAdShowsAt320x480() throws Exception {
        // Wraps the raw pooled native ad as an express ad, then as an interstitial that uses that
        // ad's own vendor config.
        NativeExpressAd expressAd = new NativeExpressAd((AcbNativeAd) pooledAd(false));
        Activity activity = show(new ExpressInterstitialAd(expressAd.getVendorConfig(), expressAd));
        View shown = ((ViewGroup) activity.findViewById(R.id.acb_interstitial_ad_container)).getChildAt(0);
        float density = activity.getResources().getDisplayMetrics().density;
        // The express view is sized 320x480 dp converted to pixels and truncated; at density 1.5
        // that is 480x720 px.
        assertEquals((int) (320 * density), shown.getLayoutParams().width);
        assertEquals((int) (480 * density), shown.getLayoutParams().height);
        activity.findViewById(R.id.acb_interstitial_close).performClick();
        assertEquals(List.of("displayed", "closed"), events);
    }
}
