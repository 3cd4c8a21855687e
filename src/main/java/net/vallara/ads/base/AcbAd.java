package net.vallara.ads.base;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.analytics.AcbAnalytics;

/**
 * Base of every ad: its vendor entry, its lifetime and its release. An ad expires the number of
 * seconds after loading that its vendor's adapter declared; release() runs doRelease() once.
 */
public abstract class AcbAd {
    private final AcbVendorConfig vendorConfig;
    private final long loadTimeMillis;
    private boolean released;
    private Throwable releaseLocation;

    public AcbAd(AcbVendorConfig vendorConfig) {
        this.vendorConfig = vendorConfig;
        this.loadTimeMillis = SystemClock.elapsedRealtime();
    }

    public AcbVendorConfig.Vendor getVendor() {
        return vendorConfig.getVendor();
    }

    public AcbVendorConfig getVendorConfig() {
        return vendorConfig;
    }

    /**
     * Seconds left until the ad expires; zero or less once it has.
     */
    public float getExpiredTime() {
        return vendorConfig.getExpireSeconds() - (SystemClock.elapsedRealtime() - loadTimeMillis) / 1000f;
    }

    public boolean isExpired() {
        return getExpiredTime() <= 0;
    }

    public float getCpm() {
        return vendorConfig.getCpm();
    }

    public String getPackageName() {
        return "";
    }

    public String getAdinfo() {
        return "vendor=" + getVendor() + ", cpm=" + getCpm() + ", expireTime=" + (int) getExpiredTime();
    }

    /**
     * Releases the ad's vendor resources once; later calls do nothing. Where the release happened is
     * kept for getLoactionThrowable().
     */
    public void release() {
        if (!released) {
            released = true;
            releaseLocation = new Throwable("released here");
            doRelease();
        }
    }

    protected void doRelease() {
    }

    public Throwable getLoactionThrowable() {
        return releaseLocation;
    }

    void sendAutopilotAdClickEvent() {
        Map<String, String> params = new HashMap<>();
        params.put("vendor", getVendor().name());
        params.put("placement", vendorConfig.getPlacementName());
        AcbAnalytics.logEvent("Autopilot_AdClick", params);
    }

    /**
     * Starts downloading the ad's icon into the disk cache; ads without images have nothing to do.
     */
    public void preLoadIcon() {
    }

    /**
     * Starts downloading the ad's main image into the disk cache; ads without images have nothing to
     * do.
     */
    public void preLoadImage() {
    }
}
