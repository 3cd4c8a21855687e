/*
 * Builds interstitial placement configuration from each placement's option map, using express
 * vendor configs. create returns null for absent or empty options, and createParser supplies an
 * ExpressConfigParser. That parser reads the display size and flash-button settings into fields
 * before delegating to the base parse. buildVendorConfig then attaches those settings to each
 * express vendor config it creates. The 320x480 default matches the only express size
 * AcbInterstitialAdManager accepts.
 */
package net.vallara.ads.interstitialad;

import java.util.Map;

import net.vallara.ads.base.AcbExpressVendorConfig;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loader.PlacementConfig;

public class InterstitialConfig extends PlacementConfig {

    private final int width = 320;
    private final int height = 480;

    protected InterstitialConfig(String placement, Map<String, ?> map) {
        super(placement, map);
    }

    public static InterstitialConfig create(String placement, Map<String, ?> options) {
        // A null result is what InterstitialDispatcher uses to drop a placement from its cache.
        if (options == null || options.size() == 0) {
            return null;
        }
        return new InterstitialConfig(placement, options);
    }

    @Override
    protected PlacementConfig.ConfigParser createParser(String placement, Map<String, ?> options, PlacementConfig.DefaultConfig defaultParent) {
        return new ExpressConfigParser(options, placement, defaultParent);
    }

    public class ExpressConfigParser extends PlacementConfig.ConfigParser {

        private AcbExpressVendorConfig.AdSize adSize;
        private AcbExpressVendorConfig.FlashBubbleConfig flashBubbleConfig;

        protected ExpressConfigParser(Map<String, ?> options, String placement, PlacementConfig.DefaultConfig defaultParent) {
            super(options, placement, defaultParent);
        }

        @Override
        protected void parse(Map<String, ?> map, String placement, PlacementConfig.DefaultConfig defaultParent) {

            // Each dimension falls back to its default on its own when negative; zero is kept. For
            // example, size {"width": -1, "height": 600} gives 320x600.
            int width = InterstitialConfig.this.width;
            int height = InterstitialConfig.this.height;


            Map<String, ?> displaySizeMap = AcbMapUtils.getMap(map, "size");
            if (displaySizeMap != null) {
                width = AcbMapUtils.optInteger(displaySizeMap, InterstitialConfig.this.width, "width");
                if (width < 0) {
                    width = InterstitialConfig.this.width;
                }
                height = AcbMapUtils.optInteger(displaySizeMap, InterstitialConfig.this.height, "height");
                if (height < 0) {
                    height = InterstitialConfig.this.height;
                }
            }

            adSize = new AcbExpressVendorConfig.AdSize(width, height);

            Map<String, ?> flashMap = AcbMapUtils.getMap(map, "flashButton");

            // Defaults apply when the keys are absent: enabled true, no bubble, animationCount -1
            // and a 1000 interval.
            flashBubbleConfig = new AcbExpressVendorConfig.FlashBubbleConfig();
            flashBubbleConfig.setEnable(AcbMapUtils.optBoolean(flashMap, true, "enable"));
            flashBubbleConfig.setNeedBubble(AcbMapUtils.optBoolean(flashMap, false, "needBubble"));
            flashBubbleConfig.setAnimationCount(AcbMapUtils.optInteger(flashMap, -1, "animationCount"));
            flashBubbleConfig.setAnimationInterval(AcbMapUtils.optInteger(flashMap, 1000, "animationInterval"));

            // adSize and flashBubbleConfig are assigned above, before the base parse runs.
            super.parse(map, placement, defaultParent);

        }

        @Override
        protected AcbVendorConfig buildVendorConfig(Map<String, ?> options, String placement, PlacementConfig.DefaultConfig defaultParent) {
            // The flash settings are attached only when a vendor config was created; otherwise
            // null is returned unchanged.
            AcbExpressVendorConfig expressConfig = AcbExpressVendorConfig.createVendorConfig(options, placement, adSize, defaultParent);
            if (expressConfig != null) {
                expressConfig.setFlashBubbleConfig(flashBubbleConfig);
            }
            return expressConfig;
        }
    }

}
