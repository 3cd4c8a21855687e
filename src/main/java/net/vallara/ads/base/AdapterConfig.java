package net.vallara.ads.base;

/**
 * What a vendor adapter declares through AcbVendorConfig.updateAdapterConfig: how long its ads stay
 * valid, how many requests it may make in a period, and how many ads one load may bring.
 */
public class AdapterConfig {
    /**
     * Seconds a loaded ad stays valid.
     */
    final int expireSeconds;
    /**
     * At most this many requests in periodMinutes; a negative value means no limit.
     */
    final int maxRequests;
    final int periodMinutes;
    /**
     * At most this many ads per load; a negative value means no cap beyond the placement's count.
     */
    final int maxCountPerLoad;

    AdapterConfig(int expireSeconds, int maxRequests, int periodMinutes, int maxCountPerLoad) {
        this.expireSeconds = expireSeconds;
        this.maxRequests = maxRequests;
        this.periodMinutes = periodMinutes;
        this.maxCountPerLoad = maxCountPerLoad;
    }
}
