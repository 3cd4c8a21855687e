/*
 * Coordinates adapters that share one vendor SDK slot per key. Loads queue in waitingAdapters,
 * where the head of each key's list is the one loading. loadAdapter, cancelAdapter and finishLoad
 * move the queue along by calling doLoadAdapter on the new head. Load results go to the head
 * adapter through loadAdapterSuccess or loadAdapterFailed. Display, click, close and reward events
 * are routed through the ads map to the ad last shown for that key. Subclasses supply the do*
 * hooks and call initSDKSuccess and the protected on* methods from vendor callbacks.
 */
package net.vallara.ads.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.utils.AcbError;

/**
 * For vendors whose SDK holds one ad instance per key: the SDK is initialized once, adapters that
 * load under the same key wait in turn, and the key's events reach the ad built for that key. All
 * of it runs on the main thread.
 */
public abstract class AcbSingleInstanceAdapterManager {

    public interface IAcbSingleInstanceAd {
        void onSingleInstanceAdClicked();

        void onSingleInstanceAdClosed();

        void onSingleInstanceAdDisplayed();

        void onSingleInstanceAdRewarded();
    }

    public interface IAcbSingleInstanceAdapter {
        IAcbSingleInstanceAd createAcbAd(AcbVendorConfig vendorConfig);
    }

    /**
     * loadAdapter and cancelAdapter post here, so the waiting lists are changed only on the main
     * looper.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by initSDKSuccess; until then, every initSDK call posts another doInitSDK.
     */
    private boolean sdkInitialized;
    private final Map<String, List<IAcbSingleInstanceAdapter>> waitingAdapters = new HashMap<>();
    private final Map<String, IAcbSingleInstanceAd> ads = new HashMap<>();

    protected abstract void doInitSDK(Application application, Handler callbackHandler, Runnable callback);

    protected abstract void doLoadAdapter(String key, IAcbSingleInstanceAdapter adapter);

    protected abstract void doCancelAdapter(String key, IAcbSingleInstanceAdapter adapter);

    protected abstract void doShowAd(String key, IAcbSingleInstanceAd ad);

    protected abstract void doReleaseAd(String key, IAcbSingleInstanceAd ad);

    /**
     * Runs doInitSDK on initHandler the first time; once the SDK is ready the callback runs on
     * callbackHandler.
     */
    public void initSDK(final Application application, Handler initHandler, final Handler callbackHandler, final Runnable callback) {
        // When the SDK is already ready, the callback is posted rather than run, so it always
        // arrives on callbackHandler.
        if (sdkInitialized) {
            if (callback != null) {
                callbackHandler.post(callback);
            }
            return;
        }
        initHandler.post(new Runnable() {
            @Override
            public void run() {
                // doInitSDK has to call initSDKSuccess with this handler and callback; otherwise
                // the callback never runs and later calls start init again.
                doInitSDK(application, callbackHandler, callback);
            }
        });
    }

    protected void initSDKSuccess(Handler callbackHandler, Runnable callback) {
        sdkInitialized = true;
        if (callback != null) {
            callbackHandler.post(callback);
        }
    }

    public boolean isSDKAlreadyInit() {
        return sdkInitialized;
    }

    private List<IAcbSingleInstanceAdapter> waiting(String key) {
        // Creates and stores an empty list the first time a key is used, so callers never get
        // null.
        List<IAcbSingleInstanceAdapter> adapters = waitingAdapters.get(key);
        if (adapters == null) {
            adapters = new ArrayList<>();
            waitingAdapters.put(key, adapters);
        }
        return adapters;
    }

    /**
     * The adapter waits behind loads already running under the key; the first one loads now.
     */
    public void loadAdapter(final String key, final IAcbSingleInstanceAdapter adapter) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<IAcbSingleInstanceAdapter> adapters = waiting(key);
                adapters.add(adapter);
                // A size of 1 means the queue was empty, so this adapter is the head. For example,
                // with A loading, B goes to index 1 and waits until A finishes or is cancelled.
                if (adapters.size() == 1) {
                    doLoadAdapter(key, adapter);
                }
            }
        });
    }

    public void cancelAdapter(final String key, final IAcbSingleInstanceAdapter adapter) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<IAcbSingleInstanceAdapter> adapters = waiting(key);
                // Read before the removal: only removing the head starts the next load, and
                // cancelling a waiting adapter just drops it. An adapter that is not in the list
                // is ignored, and doCancelAdapter is not called.
                boolean wasLoading = !adapters.isEmpty() && adapters.get(0) == adapter;
                if (adapters.remove(adapter)) {
                    doCancelAdapter(key, adapter);
                    if (wasLoading && !adapters.isEmpty()) {
                        doLoadAdapter(key, adapters.get(0));
                    }
                }
            }
        });
    }

    /**
     * Ends the load of the key's first waiting adapter, then starts the next one's.
     */
    private IAcbSingleInstanceAdapter finishLoad(String key) {
        List<IAcbSingleInstanceAdapter> adapters = waiting(key);
        if (adapters.isEmpty()) {
            return null;
        }
        // Results arrive by key alone, so they are credited to the head of the queue.
        IAcbSingleInstanceAdapter adapter = adapters.remove(0);
        if (!adapters.isEmpty()) {
            doLoadAdapter(key, adapters.get(0));
        }
        return adapter;
    }

    protected void loadAdapterSuccess(String key) {
        IAcbSingleInstanceAdapter adapter = finishLoad(key);
        // A queue emptied by cancellation gives null, which fails instanceof, so a late result is
        // dropped.
        if (adapter instanceof AcbAdAdapter) {
            AcbAdAdapter adAdapter = (AcbAdAdapter) adapter;
            // The ad from createAcbAd is cast to AcbAd, so implementations must return an AcbAd
            // subclass.
            adAdapter.adsLoadFinished(Collections.singletonList((AcbAd) adapter.createAcbAd(adAdapter.vendorConfig)));
        }
    }

    protected void loadAdapterFailed(String key, AcbError error) {
        IAcbSingleInstanceAdapter adapter = finishLoad(key);
        if (adapter instanceof AcbAdAdapter) {
            ((AcbAdAdapter) adapter).adsLoadFailed(error);
        }
    }

    /**
     * The shown ad becomes the one that the key's events reach, until another is shown.
     */
    public void showAd(String key, IAcbSingleInstanceAd ad) {
        // Registered before doShowAd so that events raised during the show already find the ad.
        ads.put(key, ad);
        doShowAd(key, ad);
    }

    public void releaseAd(String key, IAcbSingleInstanceAd ad) {
        // The mapping is cleared only if this ad is still the current one, so releasing an older
        // ad after a newer one was shown keeps events going to the newer ad.
        if (ads.get(key) == ad) {
            ads.remove(key);
        }
        doReleaseAd(key, ad);
    }

    protected void onAdDisplayed(String key) {
        // Events for a key with no shown ad, or arriving after its release, are ignored.
        IAcbSingleInstanceAd ad = ads.get(key);
        if (ad != null) {
            ad.onSingleInstanceAdDisplayed();
        }
    }

    protected void onAdClosed(String key) {
        IAcbSingleInstanceAd ad = ads.get(key);
        if (ad != null) {
            ad.onSingleInstanceAdClosed();
        }
    }

    protected void onAdRewarded(String key) {
        IAcbSingleInstanceAd ad = ads.get(key);
        if (ad != null) {
            ad.onSingleInstanceAdRewarded();
        }
    }

    protected void onAdClicked(String key) {
        IAcbSingleInstanceAd ad = ads.get(key);
        if (ad != null) {
            ad.onSingleInstanceAdClicked();
        }
    }
}
