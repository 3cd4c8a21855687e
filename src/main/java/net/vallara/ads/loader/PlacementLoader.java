/*
 * Drives one ad request for one placement. load first takes ads already pooled by the AdLoader
 * from getLoader; if that falls short, it registers itself with that loader through addRequest,
 * and fillFromPool then delivers further pooled ads each time it is invoked. Results and errors
 * are posted to a Handler created on the thread that calls load, and each posted step rechecks
 * cancelled and listener, releasing ads that arrive after the request has ended. notifyFailure and
 * cancel both end in finish. Events for start, success, failure and cancel go to AdEventTracker,
 * and PlacementLoadingState records whether the placement is loading.
 */
package net.vallara.ads.loader;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AdEventTracker;
import net.vallara.ads.base.PlacementLoadingState;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public abstract class PlacementLoader {
	 protected String placement;
	    /**
	     * Set by load and not cleared in this class; while true, further load calls only log a
	     * load_when_started event.
	     */
	    protected boolean loading;
	    /**
	     * Set by finish; once true, deliveries release their ads, onLoadError posts nothing and
	     * fillFromPool returns 0.
	     */
	    protected boolean cancelled;
	    /**
	     * The AdLoader this request is registered with; finish removes the request from it, and
	     * detach clears it so that step is skipped. It is separate from getLoader(), which
	     * supplies the pool and config.
	     */
	    protected AdLoader loader;
	    /**
	     * The count from load; reported in the failure event when no loader exists.
	     */
	    protected int requestedCount;
	    protected LoadListener listener;
	    protected Context context;
	    /**
	     * Created in load with the no-argument constructor, so it uses the Looper of the thread
	     * that calls load, and every listener callback runs on that thread.
	     */
	    private Handler handler;
	    /**
	     * Ads still owed: adCount minus every ad handed over so far.
	     */
	    private int remainingCount;
	    /**
	     * Zero or negative means no timeout is scheduled.
	     */
	    private int timeoutMillis = 0;
	    /**
	     * -1 means no start time, and duration logging then uses "invalid_time". It is reset to -1
	     * after the first success event, so later batches of the same request log "invalid_time".
	     */
	    private long startTimeMillis = -1L;
	    /**
	     * Ads already delivered, kept only when the duplicate filter is on, so the same ad coming
	     * back from the pool can be recognized.
	     */
	    private CopyOnWriteArrayList<AcbAd> loadedAds;
	    /**
	     * Pooled ads held back as duplicates; on failure or finish they go back to the loader's
	     * pool instead of being released.
	     */
	    private CopyOnWriteArrayList<AcbAd> duplicateAds;

	    public PlacementLoader(String placement) {
	        this.context = AcbApplicationHelper.getContext();
	        this.placement = placement;
	    }

	    protected abstract AdLoader getLoader();

	    /**
	     * If the request is already over, or load never created a handler, the ads are released at
	     * once. Otherwise the check is repeated when the posted runnable runs, since cancel may
	     * come in between.
	     */
	    private void notifyLoaded(final List<AcbAd> ads) {
	        if ((!this.cancelled) && (this.handler != null)) {
	            this.handler.post(new Runnable() {
	                public void run() {
	                    if ((PlacementLoader.this.listener != null) && (!PlacementLoader.this.cancelled)) {
	                        PlacementLoader.this.listener.onAdsLoaded(PlacementLoader.this, ads);
	                    }
	                    else
	                        PlacementLoader.this.releaseAds(ads);
	                }
	            });
	        }
	        else
	            releaseAds(ads);
	    }

	    private boolean isDuplicate(AcbAd ad)
	    {
	        return AdListUtils.contains(this.loadedAds, ad);
	    }

	    /**
	     * Duplicate filtering follows the loader config; with no loader it is off.
	     */
	    private boolean shouldTrack() {
	        return getLoader() != null ? getLoader().getConfig().isDuplicateFilterEnabled() : false;
	    }

	    /**
	     * Releases each ad and removes it from the given list, so the list must allow
	     * Iterator.remove and is empty afterwards.
	     */
	    private void releaseAds(List<AcbAd> ads) {
	        if (ads != null) {
	            Iterator<AcbAd> iterator = ads.iterator();

	            while (iterator.hasNext()) {
	                AcbAd ad = iterator.next();
	                ad.release();
	                iterator.remove();
	            }
	        }
	    }

	    /**
	     * Clearing the listener and setting cancelled first makes any runnable still queued do
	     * nothing but release the ads it holds. This also removes the pending timeout, and
	     * held-back duplicates go back to the loader's pool.
	     */
	    private void finish() {
	        this.listener = null;
	        this.cancelled = true;
	        if ((this.duplicateAds != null) && (this.duplicateAds.size() > 0) && (getLoader() != null)) {
	            getLoader().returnAds(this.duplicateAds);
	            this.duplicateAds.clear();
	        }
	        if (this.loader != null) {
	            this.loader.removeRequest(this);
	        }

	        // The token removes only callbacks posted with this as token, which here is just the
	        // timeout; plain post calls stay queued and rely on their own cancelled or listener
	        // checks.
	        if (this.handler != null)
	            this.handler.removeCallbacksAndMessages(this);
	    }

	    protected void load(int adCount, final LoadListener loadListener)
	    {
	        if (getLoader() != null) {
	            AdEventTracker.logConfigEvent("SelmeTra_AppLoadAd", "load", null, getLoader().getConfig(), adCount);
	        } else {
	            AdEventTracker.logEvent("SelmeTra_AppLoadAd", "load", this.placement, adCount);
	        }
	        // A repeated call while loading changes nothing except logging load_when_started; the
	        // original listener and count stay.
	        if (this.loading) {
	            AdEventTracker.logEvent("SelmeTra_AppLoadAd", "load_when_started", this.placement, adCount);
	        } else {
	            PlacementLoadingState.setLoading(this.placement, true);
	            this.startTimeMillis = System.currentTimeMillis();
	            this.requestedCount = adCount;
	            this.loading = true;
	            this.listener = loadListener;
	            if (this.handler == null) {
	                this.handler = new Handler();
	            }
	            // The timeout runnable is tagged with this so finish can remove it. For example, a
	            // 5000 ms timeout fails the request with a "Timeout" error five seconds after load
	            // unless the request ended first, and notifyFailure logs that as
	            // failed_load_timeout.
	            if (this.timeoutMillis > 0) {
	                this.handler.postAtTime(new Runnable() {
	                    public void run() {
	                        PlacementLoader.this.onLoadError(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT, "Timeout"));
	                    }
	                }
	                , this, SystemClock.uptimeMillis() + this.timeoutMillis);
	            }
	            // Errors here go through onLoadError, which posts once more, so the listener hears
	            // of them two handler turns later and not during load.
	            if (getLoader() == null) {
	                this.handler.post(new Runnable() {
	                    public void run() {
	                        if (PlacementLoader.this.listener != null) {
	                            PlacementLoader.this.onLoadError(new AcbError(AcbNativeAd.PLACEMENT_NOT_FOUND, "PLACEMENT_NOT_FOUND"));
	                        }
	                    }
	                });
	            }
	            else if (adCount <= 0) {
	                this.handler.post(new Runnable() {
	                    public void run() {
	                        if (PlacementLoader.this.listener != null) {
	                            PlacementLoader.this.onLoadError(new AcbError(AcbNativeAd.INVALID_PARAMETER, "INVALID_PARAMETER"));
	                        }
	                    }
	                });
	            }
	            else
	            {
	                // With no listener, debug builds throw. Otherwise the placement stops loading
	                // here, as the error path only reaches finish: notifyFailure skips the listener
	                // when it is null.
	                if (this.listener == null) {
	                    if (AcbLog.isDebugging()) {
	                        AcbLog.d("AcdAd-Test", "listener is null");
	                        throw new AssertionError("listener is null");
	                    }
	                    PlacementLoadingState.setLoading(this.placement, false);
	                    onLoadError(new AcbError(AcbNativeAd.INVALID_PARAMETER, "INVALID_PARAMETER"));
	                }
	                else {
	                    // Pooled ads are taken now but handed to the listener later, on the
	                    // handler; if the request has ended by then, they are released.
	                    final List ads = getLoader().takeAds(adCount, true);
	                    if ((ads != null) && (ads.size() != 0)) {
	                        this.handler.post(new Runnable() {
	                            public void run() {
	                                if (PlacementLoader.this.listener != null) {
	                                    PlacementLoader.this.listener.onAdsLoaded(PlacementLoader.this, ads);
	                                    String dataKey = PlacementLoader.this.startTimeMillis == -1L ? 
	                                    		"invalid_time" :
	                                        AdEventTracker.formatDuration(System.currentTimeMillis() - PlacementLoader.this.startTimeMillis);

	                                    if (PlacementLoader.this.getLoader() != null) {
	                                        AdEventTracker.logConfigEvent("SelmeTra_AppLoadAdFinished", "load_success", dataKey, PlacementLoader.this.getLoader().getConfig(), ads.size());
	                                    }
	                                    else {
	                                        AdEventTracker.logEventWithExtra("SelmeTra_AppLoadAdFinished", "load_success", dataKey, PlacementLoader.this.placement, ads.size());
	                                    }
	                                    PlacementLoadingState.setLoading(PlacementLoader.this.placement, false);
	                                    PlacementLoader.this.startTimeMillis = -1L;
	                                    // When the pool covered the whole count, a null error ends
	                                    // the request. For example, adCount 3 with 3 pooled ads
	                                    // delivers them and finishes, while 1 pooled ad leaves the
	                                    // request open for the other 2.
	                                    if (ads.size() == adCount) {
	                                        PlacementLoader.this.onLoadError(null);
	                                    }
	                                }
	                                else
	                                    PlacementLoader.this.releaseAds(ads);
	                            }
	                        });
	                    }

	                    // Counted from the taken list at once, not when the delivery runs: adCount
	                    // 3 with 1 pooled ad gives remainingCount 2, and only a positive remainder
	                    // registers the request through addRequest.
	                    this.remainingCount = adCount;
	                    if (ads != null) {
	                        this.remainingCount -= ads.size();
	                    }

	                    if (this.remainingCount > 0)
	                        getLoader().addRequest(this.context, this);
	                }
	            }
	        }
	    }

	    // A null error ends the request without a failure.
	    void onLoadError(final AcbError error) {
	        // The error is posted rather than handled inline, and cancelled is checked again when
	        // it runs; with no handler, nothing happens.
	        if ((!this.cancelled) && (this.handler != null))
	            this.handler.post(new Runnable() {
	                public void run() {
	                    if (!PlacementLoader.this.cancelled)
	                        PlacementLoader.this.notifyFailure(error);
	                }
	            });
	    }

	    // Hands pooled ads to the listener and returns how many are still missing.
	    protected int fillFromPool()
	    {
	        // Calls getLoader() without a null check, so a loader must exist when this runs.
	        int remaining = 0;
	        if (!this.cancelled) {
	            List<AcbAd> ads = getLoader().takeAds(this.remainingCount, true);

	            if ((ads != null) && (ads.size() != 0)) {
	                // With the filter on, ads already in loadedAds move out of the batch into
	                // duplicateAds. For example, 2 still owed and a batch of A and B, where A came
	                // earlier, delivers only B and leaves 1 owed.
	                if (shouldTrack()) {
	                    if (this.loadedAds == null) {
	                        this.loadedAds = new CopyOnWriteArrayList<AcbAd>();
	                    }
	                    if (this.duplicateAds == null) {
	                        this.duplicateAds = new CopyOnWriteArrayList<AcbAd>();
	                    }
	                    Iterator<AcbAd> it = ads.iterator();

	                    while (it.hasNext()) {
	                        AcbAd ad = it.next();
	                        if (isDuplicate(ad)) {
	                            it.remove();
	                            if (AcbLog.isDebugging()) {
	                                AcbLog.d("Duplicate ad {" + ad.getAdinfo() + "}");
	                            }
	                            this.duplicateAds.add(ad);
	                        } else {
	                            this.loadedAds.add(ad);
	                        }
	                    }
	                }
	                // A batch made only of duplicates delivers nothing and leaves the count
	                // unchanged.
	                if (ads.size() != 0) {
	                    notifyLoaded(ads);
	                    AdEventTracker.logConfigEvent("SelmeTra_AppLoadAdFinished", "load_success", 
	                    	this.startTimeMillis == -1L ? "invalid_time" : AdEventTracker.formatDuration(System.currentTimeMillis() - this.startTimeMillis), 
	                    	getLoader().getConfig(), ads.size());
	                    PlacementLoadingState.setLoading(this.placement, false);
	                    this.startTimeMillis = -1L;
	                    this.remainingCount -= ads.size();
	                }
	            }
	            // Reaching zero ends the request with a null error, posted through the handler.
	            if (this.remainingCount <= 0) {
	                onLoadError(null);
	            }

	            remaining = this.remainingCount;
	        }
	        return remaining;
	    }

	    protected void notifyFailure(AcbError error)
	    {
	        if (!this.cancelled) {
	            // With no listener, only finish runs.
	            if (this.listener != null) {
	                if (this.loadedAds != null) {
	                    // Delivered ads are cleared and duplicates returned before the listener is
	                    // called.
	                    this.loadedAds.clear();
	                }
	                if ((this.duplicateAds != null) && (this.duplicateAds.size() > 0)) {
	                    getLoader().returnAds(this.duplicateAds);
	                    this.duplicateAds.clear();
	                }
	                // Called even for a null error; only a non-null error leads to the event
	                // logging and loading-state reset below.
	                this.listener.onLoadFailed(this, error);

	                if (error != null) {
	                    String eventName;
	                    // Maps the error code to an event name. The timeout code counts as
	                    // failed_load_timeout only when the message is exactly "Timeout", as
	                    // posted by the timeout in load, and as an adapter failure otherwise.
	                    switch (error.getCode()) {
	                    case -1:
	                    	eventName = "failed_invalid_pool_config";
	                        break;
	                    case AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT:
	                        if (error.getMessage().equals("Timeout"))
	                        	eventName = "failed_load_timeout";
	                        else {
	                            eventName = "failed_adapeter_request_failed";
	                        }
	                        break;
	                    case AcbNativeAd.PLACEMENT_NOT_FOUND:
	                    	eventName = "failed_placement_not_found";
	                        break;
	                    default:
	                    	eventName = "failed_adapeter_request_failed";
	                    }

	                    String dataKey = this.startTimeMillis == -1L ? 
	                    		"invalid_time" : AdEventTracker.formatDuration(System.currentTimeMillis() - this.startTimeMillis);
	                    
	                    // With a loader, the event counts the ads still owed; without one, it
	                    // counts the ads requested.
	                    if (getLoader() != null) {
	                        AdEventTracker.logConfigEvent("SelmeTra_AppLoadAdFinished", eventName, dataKey, getLoader().getConfig(), this.remainingCount);
	                    } 
	                    else {
	                        AdEventTracker.logEvent("SelmeTra_AppLoadAdFinished", eventName, this.placement, this.requestedCount);
	                    }
	                    PlacementLoadingState.setLoading(this.placement, false);
	                    this.startTimeMillis = -1L;
	                }
	            }

	            finish();
	        }
	    }

	    /**
	     * Clears loader so finish no longer calls removeRequest on it.
	     */
	    void detach() {
	        this.loader = null;
	    }

	    public void cancel() {
	        // Logging and the loading-state reset happen only on the first call; finish runs every
	        // time.
	        if (!this.cancelled) {
	            if (getLoader() != null) {
	                AdEventTracker.logConfigEvent("SelmeTra_AppLoadAd", "cancel", null, getLoader().getConfig(), this.remainingCount);
	            }
	            else {
	                AdEventTracker.logEventWithExtra("SelmeTra_AppLoadAd", "cancel", null, this.placement, this.remainingCount);
	            }
	            PlacementLoadingState.setLoading(this.placement, false);
	        }
	        finish();
	    }

	    public String getAdPlacement() {
	        return this.placement;
	    }

	    /**
	     * Read only by load, so it must be set before load to apply to that request.
	     */
	    public void setLoadTimeout(int timeoutMillis) {
	        this.timeoutMillis = timeoutMillis;
	    }

	/**
	 * onAdsLoaded may fire more than once per request, once per delivered batch, and both methods
	 * run on the handler's thread.
	 */
	public static abstract interface LoadListener {
		abstract void onAdsLoaded(PlacementLoader loader,
				List<AcbAd> ads);

		abstract void onLoadFailed(PlacementLoader loader,
				AcbError error);
	}
}
