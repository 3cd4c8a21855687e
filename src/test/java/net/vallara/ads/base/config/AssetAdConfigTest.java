/*
 * Checks that AssetAdConfig.loadConfig reads acb_config.json from the app assets, serves that
 * file's "Data" entry as its map, and notifies a registered change listener exactly once.
 */
package net.vallara.ads.base.config;

import static org.junit.Assert.assertEquals;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetAdConfigTest {

    @Test
    public void loadConfigServesTheAssetDataAndNotifiesListeners() {
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        AssetAdConfig config = new AssetAdConfig();
        int[] changes = {0};
        config.addAcbAdConfigChangeListener(() -> changes[0]++);
        config.loadConfig("acb_config.json");
        // The expected map is parsed separately from the same asset with AcbParser, so the test
        // holds for any content of the file.
        assertEquals(AcbParser.parse(RuntimeEnvironment.getApplication().getAssets(), "acb_config.json").get("Data"), config.getMap());
        assertEquals(1, changes[0]);
    }
}
