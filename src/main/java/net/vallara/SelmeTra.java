/*
 * Sets up the SDK's shared state for one Application through a process-wide singleton.
 * initializeFromGoldenEye records the application and prepares the helpers and launch info. It
 * then builds an AcbAdConfig from the bundled settings and installs it with AdConfig.setConfig
 * before requesting it. Only after that does it start the adapters, themes, analytics and the
 * country-code lookup. Both entry points are synchronized, so concurrent callers take turns; a
 * repeat call with the same Application returns at once, while a different Application runs the
 * whole sequence again.
 */
package net.vallara;

import android.app.Application;
import android.content.pm.PackageManager;

import java.util.Map;

import net.vallara.ads.base.AcbAdAdapterManager;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.countrycode.AcbCountryCodeManager;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.AcbVersionControlUtils;
import net.vallara.ads.expressad.download.ThemeManager;
import net.vallara.goldeneye.config.AcbAdConfig;
import net.vallara.goldeneye.config.ConfigStore;

/**
 * Starts the SDK for an application, once: its context, launch info, the GoldenEye config from the
 * bundled settings (refreshed from the remote server when due), the vendor SDKs, themes, analytics
 * and the country code.
 */
public class SelmeTra {
    /**
     * Created lazily by getInstance while holding the class lock.
     */
    private static SelmeTra instance;
    private Application application;

    public static synchronized SelmeTra getInstance() {
        if (instance == null) {
            instance = new SelmeTra();
        }
        return instance;
    }

    public synchronized void initializeFromGoldenEye(Application application) {
        // This is an identity check, not equals, so only the very same Application object is
        // skipped; a null argument before any init also returns here, because the field starts out
        // null.
        if (this.application == application) {
            return;
        }
        this.application = application;
        AcbLog.i("SelmeTraInit", "initializeFromGoldenEye");
        AcbApplicationHelper.init(application);
        AcbVersionControlUtils.initLaunchInfo(application);

        // Each optX call takes the map, a fallback and the key; for example, with no
        // "expiredMinutes" entry the config gets 360.
        Map<String, ?> settings = ConfigStore.getBundledSettings(application);
        AcbAdConfig config = new AcbAdConfig(application,
                AcbMapUtils.optString(settings, "SelmeTra", "configName"),
                AcbMapUtils.optInteger(settings, 360, "expiredMinutes"),
                AcbMapUtils.optString(settings, "", "region"),
                AcbMapUtils.optString(settings, "", "downloadChannel"),
                AcbMapUtils.optString(settings, "", "userLevel"),
                AcbMapUtils.optInteger(settings, 0, "testPercentage"),
                AcbMapUtils.optInteger(settings, 1, "version"),
                installDate(application), null);
        // The config is installed before requestAdConfig(false) so that code reading AdConfig sees
        // it; the init calls below run as soon as requestAdConfig returns.
        AdConfig.setConfig(config);
        config.requestAdConfig(false);

        AcbAdAdapterManager.init(application);
        ThemeManager.getInstance().init(application);
        AcbAnalytics.init();
        AcbAnalytics.start();
        AcbCountryCodeManager.getInstance().getCountryCode();
    }

    /**
     * When the app was first installed, in milliseconds since the epoch; "" when unknown.
     */
    private static String installDate(Application application) {
        try {
            // firstInstallTime becomes a decimal string; if the app's own package is not found,
            // the result is "".
            return String.valueOf(application.getPackageManager().getPackageInfo(application.getPackageName(), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
