package net.vallara.ads.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

/**
 * The pool of one placement. It loads from the placement's vendors one at a time, in their config
 * order, until the waiting requests and the pool's preload size are met; ads beyond what the
 * requests take stay in the pool until they expire. When every vendor has been tried, the requests
 * still waiting end with the last vendor's error. Loading runs on the main thread.
 */
public class AdLoader implements PlacementController {
    private final Context context;
    private final PlacementManager manager;
    private PlacementConfig config;
    private final List<AcbAd> pool = new ArrayList<>();
    private final List<PlacementLoader> requests = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active = true;
    private AcbAdAdapter runningAdapter;
    private int nextVendor;
    private AcbError lastError;
    /**
     * The pool size that preload(..) asked for, until it is reached or every vendor was tried.
     */
    private int preloadTarget;

    public AdLoader(Context context, PlacementConfig config, PlacementManager manager) {
        this.context = context;
        this.config = config;
        this.manager = manager;
        scheduleLoad();
    }

    public synchronized PlacementConfig getConfig() {
        return config;
    }

    /**
     * A null config means the placement has left the config: the loader then winds down as when
     * deactivated.
     */
    public synchronized void updateConfig(PlacementConfig config) {
        if (config == null) {
            active = false;
        } else {
            this.config = config;
        }
        scheduleLoad();
    }

    /**
     * The placement was disabled: requests already waiting are still served, the pool is no longer
     * filled, and once no request waits the running load is cancelled, the pooled ads are released
     * and the loader leaves its manager.
     */
    public synchronized void deactivate() {
        active = false;
        scheduleLoad();
    }

    /**
     * Takes up to count pooled ads, dropping expired ones. With refill, a pool that preloads loads
     * up again.
     */
    public synchronized List<AcbAd> takeAds(int count, boolean refill) {
        dropExpired();
        List<AcbAd> taken = new ArrayList<>();
        while (taken.size() < count && !pool.isEmpty()) {
            taken.add(pool.remove(0));
        }
        if (refill && config.isPreloadEnabled()) {
            scheduleLoad();
        }
        return taken;
    }

    @Override
    public List<AcbAd> fetchAds(int count, boolean refill) {
        return takeAds(count, refill);
    }

    @Override
    public synchronized void preload(Context context, int count) {
        active = true;
        preloadTarget = Math.max(preloadTarget, pool.size() + count);
        scheduleLoad();
    }

    public synchronized void addRequest(Context context, PlacementLoader request) {
        active = true;
        if (!requests.contains(request)) {
            requests.add(request);
        }
        scheduleLoad();
    }

    public synchronized void removeRequest(PlacementLoader request) {
        requests.remove(request);
        scheduleLoad();
    }

    /**
     * Ads a request held back (duplicates) go back to the front of the pool.
     */
    public synchronized void returnAds(List<AcbAd> ads) {
        pool.addAll(0, ads);
        scheduleLoad();
    }

    private void scheduleLoad() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadNext();
            }
        });
    }

    private void dropExpired() {
        Iterator<AcbAd> iterator = pool.iterator();
        while (iterator.hasNext()) {
            AcbAd ad = iterator.next();
            if (ad.isExpired()) {
                iterator.remove();
                ad.release();
            }
        }
    }

    /**
     * Hands pooled ads to the waiting requests in order and returns how many they still miss.
     * Requests that got everything leave the list; they end themselves.
     */
    private int serveRequests() {
        int missing = 0;
        for (PlacementLoader request : new ArrayList<>(requests)) {
            int remaining = request.fillFromPool();
            if (remaining <= 0) {
                requests.remove(request);
            }
            missing += Math.max(remaining, 0);
        }
        return missing;
    }

    private int wantedCount() {
        dropExpired();
        int wanted = serveRequests();
        if (active) {
            int target = Math.max(config.isPreloadEnabled() ? config.getPoolSize() : 0, preloadTarget);
            wanted += Math.max(target - pool.size(), 0);
        }
        return wanted;
    }

    private void loadNext() {
        boolean leave;
        synchronized (this) {
            if (runningAdapter != null) {
                if (active || !requests.isEmpty()) {
                    return;
                }
                // Disabled with no request waiting: nobody needs the ads of the load still running.
                runningAdapter.cancel();
                runningAdapter = null;
            }
            if (wantedCount() > 0) {
                List<AcbVendorConfig> vendors = config.getVendorConfigs();
                while (nextVendor < vendors.size()) {
                    AcbAdAdapter adapter = AcbAdAdapter.createAdapter(context, vendors.get(nextVendor++));
                    if (adapter != null) {
                        runningAdapter = adapter;
                        adapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
                            @Override
                            public void adOnCompletion(AcbAdAdapter adapter, List<AcbAd> ads, AcbError error) {
                                onVendorFinished(adapter, ads, error);
                            }
                        });
                        adapter.loadAd();
                        return;
                    }
                    lastError = new AcbError(AcbNativeAd.CREATE_ADAPTER_FIALED, "CreateAdapterFailed");
                }
                AcbError error = vendors.isEmpty() ? new AcbError(-1, "No vendor in placement config")
                        : lastError != null ? lastError : new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_NO_FILL, "No fill");
                for (PlacementLoader request : new ArrayList<>(requests)) {
                    requests.remove(request);
                    request.detach();
                    request.onLoadError(error);
                }
            }
            nextVendor = 0;
            lastError = null;
            preloadTarget = 0;
            leave = !active && requests.isEmpty();
            if (leave) {
                for (AcbAd ad : pool) {
                    ad.release();
                }
                pool.clear();
            }
        }
        if (leave) {
            manager.removeLoader(this);
        }
    }

    private void onVendorFinished(AcbAdAdapter adapter, List<AcbAd> ads, AcbError error) {
        synchronized (this) {
            if (adapter != runningAdapter) {
                return;
            }
            runningAdapter = null;
            if (ads != null && !ads.isEmpty()) {
                for (AcbAd ad : ads) {
                    if (ad.getVendorConfig().isPreCacheImage()) {
                        ad.preLoadIcon();
                        ad.preLoadImage();
                    }
                    pool.add(ad);
                }
            } else {
                lastError = error;
            }
            AcbLog.d("AdLoader", config.getPlacementName() + ": " + adapter.getClass().getSimpleName() + " gave "
                    + (ads == null ? 0 : ads.size()) + " ads, error " + error);
        }
        loadNext();
    }
}
