package net.vallara.ads.expressad;

import static android.os.Looper.getMainLooper;
import static net.vallara.ads.interstitialad.AcbInterstitialAdLoaderTest.resetSingleton;
import static net.vallara.ads.interstitialad.AcbInterstitialAdLoaderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.vallara.ads.R;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.connection.LocalHttpServer;
import net.vallara.ads.common.json2view.AcbDynamicViewTest;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.expressad.download.ThemeManager;
import net.vallara.ads.expressad.nativead.NativeExpressAd;
import net.vallara.goldeneye.config.AcbAdConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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

    @Before
    public void setUp() throws Exception {
        setUp(null);
    }

    private void setUp(JSONObject localConfig) throws Exception {
        AcbApplicationHelper.init(app);
        AdConfig.setConfig(new AcbAdConfig(app, "SelmeTra", 360, "", "", "", 0, 1, "", localConfig));
        ThemeManager.getInstance().init(app);
        shadowOf(getMainLooper()).idle();
        resetSingleton(AcbExpressAdManager.class);
        view = new AcbExpressAdView(app, "Express");
        view.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
            @Override
            public void onAdShown(AcbExpressAdView shown) {
                events.add("shown");
            }

            @Override
            public void onAdClicked(AcbExpressAdView clicked) {
                events.add("clicked");
            }
        });
    }

    @After
    public void tearDown() {
        view.destroy();
        AdConfig.setConfig(null);
    }

    private final AcbExpressAdView.PrepareAdListener prepareListener = new AcbExpressAdView.PrepareAdListener() {
        @Override
        public void onAdReady(AcbExpressAdView ready) {
            events.add("ready");
        }

        @Override
        public void onPrepareAdFailed(AcbExpressAdView failed) {
            events.add("failed");
        }
    };

    private View switchToPreparedAd() throws Exception {
        view.prepareAd(prepareListener);
        waitFor(() -> view.isPreparedAdReady());
        int before = events.size();
        view.switchAd();
        View current = view.getChildAt(view.getChildCount() - 1);
        assertEquals(before, events.size());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return current;
    }

    @Test
    public void inactivePlacementFailsToPrepare() {
        view.prepareAd(prepareListener);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("failed"), events);
        assertFalse(view.isPreparedAdReady());
    }

    @Test
    public void preparedAdsSwitchInReportShownAndClicks() throws Exception {
        AcbExpressAdManager.getInstance().activePlacementInProcess("Express");
        View first = switchToPreparedAd();
        assertEquals(List.of("ready", "shown"), events);
        assertFalse(view.isPreparedAdReady());
        first.findViewById(R.id.ad_title).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("ready", "shown", "clicked"), events);

        View second = switchToPreparedAd();
        assertEquals(List.of("ready", "shown", "clicked", "ready", "shown"), events);
        assertEquals(1, view.getChildCount());
        assertEquals(second, view.getChildAt(0));

        view.switchAd();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(5, events.size());
        view.destroy();
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void placementThemeUrlIsDownloadedAndUsed() throws Exception {
        File dir = new File(app.getCacheDir(), "express-theme");
        AcbDynamicViewTest.copyTheme(dir);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); LocalHttpServer server = new LocalHttpServer()) {
            for (File file : dir.listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
            out.close();
            server.respond("/theme.zip", 200, zip.toByteArray());
            setUp(new JSONObject().put("Express", new JSONObject().put("themeUrl", server.url("/theme.zip"))));
            AcbExpressAdManager.getInstance().activePlacementInProcess("Express");
            waitFor(() -> ThemeManager.getInstance().createThemeView(app, "Express", null, null, NativeExpressAd.ViewHolder.class) != null);
            View shown = switchToPreparedAd();
            assertEquals(null, shown.findViewById(R.id.ad_title));
            ArrayList<View> titles = new ArrayList<>();
            shown.findViewsWithText(titles, "Ad fb-native-express", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, titles.size());
        } finally {
            ThemeManager.getInstance().registerThemeInfo("Express", new ThemeManager.NativeThemeInfo(null));
        }
    }
}
