/*
 * Adds a fixed display size and a replaceable flash-bubble setting to the shared fields of
 * AcbVendorConfig. The size is passed in at creation and never changes. The FlashBubbleConfig
 * starts at its defaults and can be swapped later; AcbExpressAd reads the size through getAdSize.
 */
package net.vallara.ads.base;

import java.util.Map;

import net.vallara.ads.loader.PlacementConfig;

/**
 * A vendor entry whose ads are shown as express ads: it adds the display size and the settings of
 * the call-to-action flash.
 */
public class AcbExpressVendorConfig extends AcbVendorConfig {

    /**
     * An immutable pair; no unit or range is checked.
     */
    public static class AdSize {
        private final int width;
        private final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Defaults are enabled, no bubble, animationCount -1 and animationInterval 1000.
     */
    public static class FlashBubbleConfig {
        private boolean enable = true;
        private boolean needBubble;
        private int animationCount = -1;
        private int animationInterval = 1000;

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setNeedBubble(boolean needBubble) {
            this.needBubble = needBubble;
        }

        public boolean getNeedBubble() {
            return needBubble;
        }

        public void setAnimationCount(int animationCount) {
            this.animationCount = animationCount;
        }

        public int getAnimationCount() {
            return animationCount;
        }

        public void setAnimationInterval(int animationInterval) {
            this.animationInterval = animationInterval;
        }

        public int getAnimationInterval() {
            return animationInterval;
        }
    }

    private final AdSize adSize;
    private FlashBubbleConfig flashBubbleConfig = new FlashBubbleConfig();

    /**
     * Private, so every instance goes through createVendorConfig, which rejects unknown vendors
     * first.
     */
    private AcbExpressVendorConfig(Vendor vendor, Map<String, ?> options, String placement, AdSize adSize, PlacementConfig.DefaultConfig parent) {
        super(vendor, options, placement, parent);
        this.adSize = adSize;
    }

    /**
     * Returns null for an entry whose vendor this build does not know.
     */
    public static AcbExpressVendorConfig createVendorConfig(Map<String, ?> options, String placement, AdSize adSize, PlacementConfig.DefaultConfig parent) {
        // parseVendor logs and returns null for an unknown name, so callers must handle a null
        // result.
        Vendor vendor = parseVendor(options);
        return vendor == null ? null : new AcbExpressVendorConfig(vendor, options, placement, adSize, parent);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Replaces the whole object; passing null here makes getFlashBubbleConfig return null.
     */
    public void setFlashBubbleConfig(FlashBubbleConfig flashBubbleConfig) {
        this.flashBubbleConfig = flashBubbleConfig;
    }

    public FlashBubbleConfig getFlashBubbleConfig() {
        return flashBubbleConfig;
    }
}
