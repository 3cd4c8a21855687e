package net.vallara.ads.base;

import net.vallara.ads.base.config.AdConfig;

/**
 * Whether the SDK's own events go to analytics: the config's "eventLog"/"enable", off by default.
 */
public class EventLogConfig {
    public static boolean isLogEventEnabled() {
        return AdConfig.optBoolean(false, "eventLog", "enable");
    }
}
