/*
 * Reads one placement's section of the config map into fixed values. An inner parser walks the map
 * once, and the constructor copies its results into final fields, wrapping the vendor list so it
 * cannot be changed. The same map serves both as the options parsed and as the DefaultConfig
 * handed to every vendor entry. Subclasses can swap the parser through createParser and the vendor
 * build through buildVendorConfig.
 */
package net.vallara.ads.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbMapUtils;

/**
 * A placement's options from the config: its vendors in the order they are tried, how many ads its
 * pool keeps ("preload"/"poolSize") and when it fills it ("preload"/"strategy": "session" or "app"),
 * and whether one request may get the same ad twice ("duplicateFilter").
 */
public class PlacementConfig {
    private final String placementName;
    private final List<AcbVendorConfig> vendorConfigs;
    private final int poolSize;
    private final String preloadStrategy;
    private final boolean duplicateFilterEnabled;

    /**
     * The placement's own options, which its vendor entries fall back on.
     */
    public static class DefaultConfig {
        private final Map<String, ?> options;

        DefaultConfig(Map<String, ?> options) {
            this.options = options;
        }

        public Map<String, ?> getOptions() {
            return options;
        }
    }

    /**
     * Inner class, so each parser belongs to a PlacementConfig; its fields hold results only until
     * the constructor copies them.
     */
    public class ConfigParser {
        private final List<AcbVendorConfig> vendorConfigs = new ArrayList<>();
        private int poolSize;
        private String preloadStrategy;
        private boolean duplicateFilterEnabled;

        protected ConfigParser(Map<String, ?> options, String placement, DefaultConfig defaultParent) {
            // parse is overridable and runs inside this constructor, so an override sees none of a
            // subclass parser's own fields set yet.
            parse(options, placement, defaultParent);
        }

        protected void parse(Map<String, ?> map, String placement, DefaultConfig defaultParent) {
            // Lowercased with a fixed locale so "Session" or "APP" still enable preloading; a
            // missing strategy gives "", which does not.
            preloadStrategy = AcbMapUtils.optString(map, "", "preload", "strategy").toLowerCase(Locale.US);
            // Without a pool size the pool keeps one ad.
            poolSize = AcbMapUtils.optInteger(map, 1, "preload", "poolSize");
            duplicateFilterEnabled = AcbMapUtils.optBoolean(map, false, "duplicateFilter");
            List<?> vendors = AcbMapUtils.getList(map, "vendors");
            if (vendors != null) {
                for (Object vendor : vendors) {
                    // Entries that are not maps are skipped, and so are those for which no vendor
                    // config is built; the rest keep their order.
                    if (vendor instanceof Map) {
                        @SuppressWarnings("unchecked")
                        AcbVendorConfig vendorConfig = buildVendorConfig((Map<String, ?>) vendor, placement, defaultParent);
                        if (vendorConfig != null) {
                            vendorConfigs.add(vendorConfig);
                        }
                    }
                }
            }
        }

        protected AcbVendorConfig buildVendorConfig(Map<String, ?> options, String placement, DefaultConfig defaultParent) {
            return AcbVendorConfig.createVendorConfig(options, placement, defaultParent);
        }
    }

    protected PlacementConfig(String placement, Map<String, ?> config) {
        this.placementName = placement;
        // createParser runs from this constructor, before any subclass field is initialized.
        ConfigParser parser = createParser(placement, config, new DefaultConfig(config));
        vendorConfigs = Collections.unmodifiableList(parser.vendorConfigs);
        poolSize = parser.poolSize;
        preloadStrategy = parser.preloadStrategy;
        duplicateFilterEnabled = parser.duplicateFilterEnabled;
    }

    protected ConfigParser createParser(String placement, Map<String, ?> options, DefaultConfig defaultParent) {
        return new ConfigParser(options, placement, defaultParent);
    }

    public String getPlacementName() {
        return placementName;
    }

    public boolean isDuplicateFilterEnabled() {
        return duplicateFilterEnabled;
    }

    public List<AcbVendorConfig> getVendorConfigs() {
        return vendorConfigs;
    }

    public int getPoolSize() {
        return poolSize;
    }

    /**
     * Whether the pool is kept filled to its size ("session" or "app" strategy) rather than loaded
     * only on request.
     */
    public boolean isPreloadEnabled() {
        return "session".equals(preloadStrategy) || "app".equals(preloadStrategy);
    }
}
