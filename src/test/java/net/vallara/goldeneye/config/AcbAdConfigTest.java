/*
 * Tests AcbAdConfig as seen through AdConfig: the bundled asset config, a local JSON overlay, and
 * a remote config fetched over HTTP from a LocalConfigServer, whose URL reaches ConfigStore
 * through a system property. A listener added in setUp counts change notifications, and the tests
 * assert exact counts after idling the main looper. Other tests check which request parameters are
 * sent and when a request is made, forced or expired, and that failed requests keep the last good
 * data. idle and waitFor pump both the request threads and the looper.
 */
package net.vallara.goldeneye.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.AcbParser;
import net.vallara.goldeneye.stub.LocalConfigServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcbAdConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalConfigServer server;
    private AcbAdConfig config;
    private int changes;

    @Before
    public void setUp() throws Exception {
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        server = new LocalConfigServer();
        // Sends remote requests to the local server; tearDown clears the property.
        System.setProperty(ConfigStore.REMOTE_URL_PROPERTY, server.url());
        JSONObject localConfig = new JSONObject("{\"testPlacement\": {\"source\": \"local\"}}");
        // As the assertions bear out, the arguments are config name, expired minutes 60, region,
        // download channel, user level, test percentage 30, version 2, install date and the local
        // config.
        config = new AcbAdConfig(context, "SelmeTra", 60, "eu", "store", "vip", 30, 2, "2024-01-01", localConfig);
        AdConfig.setConfig(config);
        // One round runs whatever setConfig queued before the counting listener is added, so
        // changes counts only what each test does.
        idle(1);
        AdConfig.addAcbAdConfigChangeListener(() -> changes++);
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(ConfigStore.REMOTE_URL_PROPERTY);
        AdConfig.setConfig(null);
    }

    @Test
    public void servesTheBundledConfigAndStoredSettings() {
        // With no remote data yet, the whole map equals the "Data" section of the bundled asset.
        assertEquals(bundledData(), AdConfig.getMap());
        assertEquals(60, config.getExpiredMinutes());
        assertEquals(30, config.getTestPercentage());
    }

    @Test
    public void changesReachListenersThroughTheProvider() {
        // A region change reaches the listener through the main looper, so it counts only after
        // idling.
        config.setRegion("us");
        idle(1);
        assertEquals(1, changes);
        String[] placements = {"testPlacement"};
        AdConfig.putExtraData(AdConfig.CONFIG_PLACEMENTS, placements);
        // The very same array comes back, not a copy, and storing it notifies listeners as well.
        assertSame(placements, AdConfig.getExtraData(AdConfig.CONFIG_PLACEMENTS));
        idle(1);
        assertEquals(2, changes);
        // A change still queued at release, and listeners added or removed after it, reach no one.
        config.setRegion("eu");
        config.release();
        AdConfig.addAcbAdConfigChangeListener(() -> changes++);
        config.removeAcbAdConfigChangeListener(null);
        idle(1);
        assertEquals(2, changes);
    }

    @Test
    public void remoteConfigReplacesValuesAndGetsTheSettings() throws Exception {
        // The remote JSON overrides one AdMob key and adds a preload strategy to the placement
        // that the local config also names.
        serve("{\"adAdapter\": {\"admobinterstitial\": {\"appid\": \"remote-app\"}},"
                + " \"interstitialAds\": {\"testPlacement\": {\"preload\": {\"strategy\": \"session\"}}}}");
        config.setUserInfo(new AcbUserInfo(AcbUserInfo.InstallMode.NON_ORGANIC, "media", "agent"));
        config.requestAdConfig(false);
        waitFor(() -> changes == 2);

        // The expected map is the bundled AdMob map with only appid replaced, so the remote data
        // merges per key instead of replacing the whole map.
        Map<String, Object> admob = new HashMap<>(AcbMapUtils.getMap(bundledData(), "adAdapter", "admobinterstitial"));
        admob.put("appid", "remote-app");
        assertEquals(admob, AdConfig.getMap("adAdapter", "admobinterstitial"));
        assertEquals("session", AdConfig.getString("interstitialAds", "testPlacement", "preload", "strategy"));
        // The local "source" value survives next to the remote "preload" value.
        assertEquals("local", AdConfig.getString("interstitialAds", "testPlacement", "source"));

        Map<String, String> params = server.getRequests().get(0);
        // Key and value pairs read two at a time. Each key is also the assertion message, so a
        // failure names the parameter; InstallMode.NON_ORGANIC is sent as "non-organic".
        String[] expected = {"configName", "SelmeTra", "package", context.getPackageName(), "region", "eu",
                "downloadChannel", "store", "userLevel", "vip", "testPercentage", "30", "version", "2",
                "installDate", "2024-01-01", "installMode", "non-organic", "mediaSource", "media", "agency", "agent"};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], expected[i + 1], params.get(expected[i]));
        }
    }

    @Test
    public void requestsOnlyWhenForcedOrExpired() throws Exception {
        serve("{\"k\": 1}");
        config.requestAdConfig(false);
        waitFor(() -> changes == 1);
        // Still within the 60 minutes, so this unforced request sends nothing, and about 300 ms of
        // idling confirms that the server count stays at one.
        config.requestAdConfig(false);
        idle(30);
        assertEquals(1, server.getRequests().size());
        config.requestAdConfig(true);
        waitFor(() -> server.getRequests().size() == 2);
        // Zero expired minutes makes even an unforced request go out.
        config.setExpiredMinutes(0);
        config.requestAdConfig(false);
        waitFor(() -> server.getRequests().size() == 3);
    }

    @Test
    public void keepsTheOldConfigOnAnErrorOrAnUnreachableServer() throws Exception {
        serve("{\"k\": \"old\"}");
        config.requestAdConfig(true);
        waitFor(() -> changes == 1);

        // The server answers with status 500: the request arrives, but the config and the change
        // count stay as they were.
        serve("{\"k\": \"new\"}").setStatus(500);
        config.requestAdConfig(true);
        waitFor(() -> server.getRequests().size() == 2);
        idle(30);

        // A server that has been closed gives a URL nothing listens on, so the request cannot
        // connect.
        LocalConfigServer closed = new LocalConfigServer();
        closed.close();
        System.setProperty(ConfigStore.REMOTE_URL_PROPERTY, closed.url());
        config.requestAdConfig(true);
        idle(30);

        assertEquals(1, changes);
        // Reloading still yields "old", so the last good remote data was kept and neither failure
        // overwrote it.
        config.reloadLocalConfig();
        idle(1);
        assertEquals("old", AdConfig.getString("k"));
    }

    private Map<String, ?> bundledData() {
        return AcbMapUtils.getMap(AcbParser.parse(context.getAssets(), ConfigStore.BUNDLED_CONFIG), "Data");
    }

    private LocalConfigServer serve(String json) {
        return server.serve(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the request threads and the main looper run for about 10 ms per round. */
    private static void idle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Up to 500 rounds of about 10 ms, roughly 5 s, then fails if the condition still does not
     * hold.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle(1);
        }
        assertTrue(done.getAsBoolean());
    }
}
