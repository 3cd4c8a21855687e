/*
 * Drives AcbExpressAdView through prepare, switch, click and destroy with the SDK set up from the
 * bundled config. Each listener callback is recorded as a word in events, in order. Every test
 * builds a fresh view for the "Express" placement. tearDown destroys it, turns the placement off
 * and clears the config, so later tests start without it. The last test checks that activating a
 * placement that has a theme URL requests that URL from LocalHttpServer.
 */
package net.vallara.ads.expressad;

import static android.os.Looper.getMainLooper;
import static net.vallara.ads.interstitialad.AcbInterstitialAdLoaderTest.setUpSdk;
import static net.vallara.ads.interstitialad.AcbInterstitialAdLoaderTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.vallara.ads.R;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.connection.LocalHttpServer;
import net.vallara.ads.expressad.download.ThemeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AcbExpressAdViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AcbExpressAdView view;

    /**
     * setUpSdk resets the AcbExpressAdManager singleton and installs the config before the view is
     * built; the same recorder is later passed to prepareAd as well.
     */
    private void setUp(JSONObject localConfig) throws Exception {
        setUpSdk(localConfig, AcbExpressAdManager.class);
        ThemeManager.getInstance().init(app);
        view = new AcbExpressAdView(app, "Express");
        view.setExpressAdViewListener(recorder);
    }

    @After
    public void tearDown() {
        // Main-thread work left from destroy and deactivation runs before the config is cleared.
        view.destroy();
        AcbExpressAdManager.getInstance().deactivePlacementInProcess("Express");
        shadowOf(getMainLooper()).idle();
        AdConfig.setConfig(null);
    }

    /**
     * A single object implements both listener interfaces, so prepare and display callbacks land
     * in one ordered list.
     */
    private class Recorder implements AcbExpressAdView.AcbExpressAdViewListener, AcbExpressAdView.PrepareAdListener {
        public void onAdShown(AcbExpressAdView v) { events.add("shown"); }
        public void onAdClicked(AcbExpressAdView v) { events.add("clicked"); }
        public void onAdReady(AcbExpressAdView v) { events.add("ready"); }
        public void onPrepareAdFailed(AcbExpressAdView v) { events.add("failed"); }
    }

    private final Recorder recorder = new Recorder();

    /**
     * Prepares and switches; shown is reported only once the switch animation has ended.
     */
    private View switchToPreparedAd() throws Exception {
        view.prepareAd(recorder);
        // waitFor polls for up to 5 s, running the main looper between checks.
        waitFor(() -> view.isPreparedAdReady());
        int before = events.size();
        view.switchAd();
        // The newly switched-in ad is the last child; it is captured before the animation ends and
        // the old ad is removed.
        View current = view.getChildAt(view.getChildCount() - 1);
        assertEquals(before, events.size());
        // 600 ms outlasts the switch animations, which SwitchAnimationTest shows finishing within
        // 550 ms.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return current;
    }

    @Test
    public void inactivePlacementFailsToPrepare() throws Exception {
        // Without activePlacementInProcess the placement is inactive, so prepareAd can only report
        // failure.
        setUp(null);
        view.prepareAd(recorder);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("failed"), events);
        assertFalse(view.isPreparedAdReady());
    }

    @Test
    public void preparedAdsSwitchInReportShownAndClicks() throws Exception {
        setUp(null);
        AcbExpressAdManager.getInstance().activePlacementInProcess("Express");
        View first = switchToPreparedAd();
        assertEquals(List.of("ready", "shown"), events);
        assertFalse(view.isPreparedAdReady());
        // A click on the ad's title view is reported to the listener after the looper runs.
        first.findViewById(R.id.ad_title).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("ready", "shown", "clicked"), events);

        View second = switchToPreparedAd();
        assertEquals(List.of("ready", "shown", "clicked", "ready", "shown"), events);
        // After the second switch the first ad has been removed, leaving only the second.
        assertEquals(1, view.getChildCount());
        assertEquals(second, view.getChildAt(0));

        // Switching with nothing prepared adds no event, so the count stays at 5.
        view.switchAd();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(5, events.size());
        view.destroy();
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void placementThemeUrlIsFetchedOnActivation() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The local config maps the placement name to its settings, here only the theme URL.
            setUp(new JSONObject().put("Express", new JSONObject().put("themeUrl", server.url("/theme.zip"))));
            AcbExpressAdManager.getInstance().activePlacementInProcess("Express");
            // Requests are appended on the server's threads, and waitFor polls the list until the
            // first one arrives.
            waitFor(() -> !server.requests.isEmpty());
            assertEquals("/theme.zip", server.requests.get(0).path);
        } finally {
            // ThemeManager is a singleton that setUpSdk does not reset, so the placement is
            // re-registered with a null URL and no longer points at the stopped server.
            ThemeManager.getInstance().registerThemeInfo("Express", new ThemeManager.NativeThemeInfo(null));
        }
    }
}
