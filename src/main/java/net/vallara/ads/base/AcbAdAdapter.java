/*
 * Base class for ad network adapters that each make one load. createAdapter finds the vendor
 * subclass through AcbAdapterClassLoader, runs its static initSDK and constructs it; loadAd checks
 * frequency, reachability and network type, arms a timeout and calls onLoad, directly or from a
 * static initializeSDK callback. Subclasses report through adsLoadFinished or adsLoadFailed, which
 * post to the handler of the thread that called loadAd, where an AcbTaskTimer sets the status,
 * logs events, notifies the listener and calls cancel. Since cancel clears the listener, later
 * results reach no listener unless one is set again.
 */
package net.vallara.ads.base;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.Task.AcbTaskOperationStatus;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loader.NetworkReachability;

public abstract class AcbAdAdapter {
    protected static Handler mainHandler; // Handler on the main looper
    protected static Handler initSdkHandler; // Execute initialization on a new
                                             // handlerThread
    protected final static int LOAD_TIMEOUT = 60000;// 60 seconds

    /**
     * Set by the constructor: the Application context unless needActivityContext returns true, in
     * which case the context passed in is kept.
     */
    protected Context context;
    protected AcbVendorConfig vendorConfig;

    /**
     * Starts at INIT and loadAd moves it to RUNNING. A delivered result or cancel moves it on only
     * while it is still RUNNING, so the first of these decides the final state.
     */
    private AcbTaskOperationStatus status = AcbTaskOperationStatus.INIT;
    /**
     * Fires a REQUEST_TIMEOUT failure getLoadTimeout() milliseconds after loadAd passes its
     * checks; cancel stops it and drops it.
     */
    private AcbTaskTimer timeoutTimer;
    /**
     * Runs the delivery step of the latest reported result; each new result cancels the previous
     * one before scheduling its own.
     */
    private AcbTaskTimer finishTimer;
    /**
     * Set just before onLoad or SDK initialization, and used for the durations in the logged
     * success and failure events.
     */
    private long loadStartTime;
    /**
     * Receives the final result; cancel sets it to null, so it must be set again for any later
     * delivery.
     */
    private AcbAdOnCompletionListener completionListener;

    private static Map<AdapterConfig, Queue<Long>> requestTimestamps;
    /**
     * Created in loadAd with the no-argument Handler constructor, so it is bound to the Looper of
     * the thread that called loadAd and that thread must have one. Until then it is null and
     * reported results are dropped.
     */
    private Handler callbackHandler;

    static {
        // Runs once per process when the class is loaded. The thread is started before getLooper
        // so the handler has a looper to bind to, while mainHandler posts to the main thread.
        HandlerThread initThread = new HandlerThread("Init SDK Thread");
        initThread.start();
        initSdkHandler = new Handler(initThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        requestTimestamps = new HashMap<AdapterConfig, Queue<Long>>();
    }

    /**
     * Controls whether use Application or Activity as {@link #context}
     *
     * Subclasses that need an Activity context override this and return true.
     */
    protected boolean needActivityContext() {
        return false;
    }

    /**
     * Called from the constructor to update the vendor settings.
     */
    public abstract void updateVender();

    /**
     * needActivityContext and updateVender both run from here, before a subclass's field
     * initializers and constructor body, so overrides must not depend on state the subclass sets
     * up itself.
     */
    protected AcbAdAdapter(Context context, AcbVendorConfig vendorConfig) {
        this.vendorConfig = vendorConfig;
        this.context = needActivityContext() ? context : context.getApplicationContext();
        updateVender();
    }

    /**
     * Loads ads; results are reported through adsLoadFinished(List) or adsLoadFailed(AcbError).
     */
    public abstract void onLoad();

    /**
     * 初始化SDK，默认已经调用
     */
    protected boolean isAlreadyInit() {
        return true;
    }

    /**
     * Finds this process's pid in the running-process list and compares its name with the
     * application's processName. It returns false when the ActivityManager or the list is missing
     * or the pid is not listed; a missing ApplicationInfo compares against "".
     */
    protected static boolean isRunningOnMainProcess(final Context ctx) {
        int pid = android.os.Process.myPid();
        final ApplicationInfo appInfo = ctx.getApplicationInfo();
        final String mainProcessName = appInfo != null ? appInfo.processName : "";
        final ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            final List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
            if (processInfoList != null) {
                for (final ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                    if (processInfo.pid == pid) {
                        return TextUtils.equals(mainProcessName, processInfo.processName);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns null for a null config, when initSDK returns false, or when any reflective step
     * throws, including a null class from the loader or a null Boolean result. The public
     * (Context, AcbVendorConfig) constructor receives the application context and makes its own
     * choice through needActivityContext.
     */
    public static AcbAdAdapter createAdapter(Context applicationContext, final AcbVendorConfig vendorConfig) {
        if (null == vendorConfig) {
            return null;
        }

        AcbAdAdapter sdkAdapter = null;
        final Class<?> adClass = AcbAdapterClassLoader.classForVendorType(vendorConfig.name());

        try {
            final Method init = adClass.getDeclaredMethod("initSDK", Context.class);
            // initSDK is invoked with a null receiver, so it has to be a static method taking a
            // Context and returning a boolean.
            final boolean initSDKRet = (Boolean) init.invoke(null, applicationContext);

            if (initSDKRet) {
                adClass.getDeclaredConstructors();
                final Constructor<?> constructor = adClass.getConstructor(Context.class, AcbVendorConfig.class);
                sdkAdapter = (AcbAdAdapter) constructor.newInstance(applicationContext, vendorConfig);
            } else {
                sdkAdapter = null;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable exception) {
        }
        return sdkAdapter;
    }

    /**
     * Reads the integer at adAdapter, then the vendor name lowercased, then loadTimeOut, passing
     * LOAD_TIMEOUT (60000 ms) as the default. Locale.US keeps the lowercasing the same whatever
     * the device locale.
     */
    protected int getLoadTimeout() {
        return AdConfig.optInteger(LOAD_TIMEOUT, "adAdapter", vendorConfig.getVendor().name().toLowerCase(Locale.US), "loadTimeOut");
    }

    /**
     * Turns any Exception thrown from onLoad into an UNEXPECT_REASON failure carrying the stack
     * trace, so the load still ends through adsLoadFailed; Errors are not caught here.
     */
    private void callOnLoad() {
        try {
            onLoad();
        } catch (final Exception exception) {
            final String exceptionTrace;
            if (exception == null) {
                exceptionTrace = "exception=null";
            } else {
                exceptionTrace = Log.getStackTraceString(exception);
            }

            adsLoadFailed(new AcbError(AcbNativeAd.UNEXPECT_REASON, "Unexpected exception " + exceptionTrace));
        }
    }

    public void loadAd() {
        // Logged on every call, including repeated ones that fail or return below, with
        // getCountPerLoad() as the requested amount.
        AdEventTracker.logEvent("SelmeTra_AdapterRequest", "request", null, vendorConfig, vendorConfig.getCountPerLoad());
        // A second call fails with code 10, unless the first load is still running: its result
        // then answers both, as that failure would cancel it.
        if (status != AcbTaskOperationStatus.INIT) {
            if (status != AcbTaskOperationStatus.RUNNING) {
                adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_ALREADY_CALLED, "loadAd already called"));
            }
            return;
        }
        // Made before any check so that each failure below is posted; without it adsLoadFailed
        // would do nothing and the caller would never hear back.
        callbackHandler = new Handler();
        // Set before the checks so that a failure reported below moves the status to FAILED.
        status = AcbTaskOperationStatus.RUNNING;

        // A load refused by LoadFrequencyLimiter for this vendor ends with
        // LOAD_AD_FREQUENCY_INVALID and arms no timeout.
        if (!LoadFrequencyLimiter.canLoad(context, vendorConfig.getVendor())) {
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FREQUENCY_INVALID, "fetchAds() too frequecy"));
            return;
        }
        if (!NetworkReachability.isReachable()) {
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_ERROR, "NetworkNotReachable"));
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) AcbApplicationHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Having no active network counts as a forbidden type, the same as a type the vendor
            // config does not allow.
            NetworkInfo activeNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !vendorConfig.isNetworkAllowed(activeNetworkInfo.getType())) {
                adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_TYPE_FORBID, "loadAd is forbidden by networkType"));
                return;
            }
            if (AcbLog.isDebugging())
                AcbLog.d("AcbAd", "Start to load ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlamentId()));
            // Armed before onLoad so that a subclass that never reports still ends with a timeout
            // failure.
            timeoutTimer = new AcbTaskTimer();
            timeoutTimer.runAsync(new Runnable() {
                @Override
                public void run() {
                    adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT, "Request Timeout"));
                }
            }, getLoadTimeout());
            loadStartTime = System.currentTimeMillis();
            // isAlreadyInit returns true by default; a subclass returning false gets onLoad only
            // from the callback passed to its static initializeSDK(Application, Runnable).
            if (isAlreadyInit()) {
                callOnLoad();
            } else {
                Runnable initCallback = new Runnable() {
                    @Override
                    public void run() {
                        // The SDK may call back after cancel or after the timeout; onLoad is
                        // skipped only when the load was canceled.
                        if (status != AcbTaskOperationStatus.CANCELED) {
                            callOnLoad();
                        }
                    }
                };
                Class<?> adClass = AcbAdapterClassLoader.classForVendorType(vendorConfig.name());

                try {
                    // When the loader finds no class nothing is invoked, and only the timeout ends
                    // the load.
                    if (adClass != null) { // Call initializeSDK as static function
                        final Method init = adClass.getDeclaredMethod("initializeSDK", Application.class, Runnable.class);
                        init.invoke(null, AcbApplicationHelper.getApplication(), initCallback);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();

                    final String exceptionTrace;
                    if (exception == null) {
                        exceptionTrace = "exception=null";
                    } else {
                        exceptionTrace = Log.getStackTraceString(exception);
                    }
                    adsLoadFailed(new AcbError(AcbNativeAd.UNEXPECT_REASON, "Unexpected exception " + exceptionTrace));
                }
            }
        }
    }

    /**
     * Runs on the loadAd thread through callbackHandler, then hands the work to a new finishTimer.
     */
    private void handleLoadFinished(final List<AcbAd> ads) {
        if (finishTimer != null) {
            finishTimer.cancel();
        }
        if (AcbLog.isDebugging())
            AcbLog.d("AcbAd", "onLoadFinished ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlamentId()));
        finishTimer = new AcbTaskTimer();
        finishTimer.runAsync(new Runnable() {

            @Override
            public void run() {
                // A result arriving after cancel or after a failure leaves the status as it is.
                if (status == AcbTaskOperationStatus.RUNNING) {
                    status = AcbTaskOperationStatus.SUCCESS;
                }
                if (completionListener != null) {
                    List<AcbAd> requiredAds = ads;
                    // Delivers at most getCountPerLoad() ads and releases the rest. With 3
                    // requested, 5 returned delivers the first 3 and logs success 3 and failed 0;
                    // 1 returned logs success 1 and failed_not_enough 2.
                    if (ads != null && ads.size() > vendorConfig.getCountPerLoad()) {
                        // subList is a view backed by the subclass's list, so the listener
                        // receives part of that same list.
                        requiredAds = ads.subList(0, vendorConfig.getCountPerLoad());
                        for (AcbAd ad : ads.subList(vendorConfig.getCountPerLoad(), ads.size())) {
                            ad.release();
                        }
                    }
                    // A null list from the subclass logs success 0 and failed equal to
                    // getCountPerLoad(), and reaches the listener as null with no error.
                    int success = requiredAds == null ? 0 : requiredAds.size();
                    int failed = requiredAds == null ? vendorConfig.getCountPerLoad() : vendorConfig.getCountPerLoad() - requiredAds.size();
                    AdEventTracker.logEvent("SelmeTra_AdapterRequest", "success", AdEventTracker.formatDuration(System.currentTimeMillis() - loadStartTime), vendorConfig, success);
                    AdEventTracker.logEvent("SelmeTra_AdapterRequest", "failed_not_enough", AdEventTracker.formatDuration(System.currentTimeMillis() - loadStartTime), vendorConfig, failed);
                    completionListener.adOnCompletion(AcbAdAdapter.this, requiredAds, null);
                } else if (ads != null) {
                    for (AcbAd ad : ads) {
                        if (ad != null)
                            ad.release();
                    }
                }
                // Ends the load: stops the timeout, marks CANCELED only if still RUNNING, and
                // clears the listener so later results reach no listener.
                cancel();
            }
        });
    }

    /**
     * Vendor 拉取到1个或多个广告的回调
     */
    protected void adsLoadFinished(final List<AcbAd> ads) {
        // Does nothing before loadAd has run, since callbackHandler is still null; otherwise it
        // moves the list to the loadAd thread, whatever thread the subclass reports on.
        if (callbackHandler != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleLoadFinished(ads);
                }
            });
        }
    }

    /**
     * Same path as handleLoadFinished: cancel the pending finishTimer, then log, notify and cancel
     * on a new one.
     */
    private void handleLoadFailed(final AcbError error) {
        if (finishTimer != null) {
            finishTimer.cancel();
        }
        if (AcbLog.isDebugging())
            AcbLog.d("AcbAd", "onLoadFaild ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlamentId()) + ": " + error);
        finishTimer = new AcbTaskTimer();
        finishTimer.runAsync(new Runnable() {

            @Override
            public void run() {
                if (status == AcbTaskOperationStatus.RUNNING) {
                    status = AcbTaskOperationStatus.FAILED;
                }
                if (completionListener != null) {
                    String key;
                    // Codes set by this class map to their own event keys; any other code, such as
                    // UNEXPECT_REASON or one from a vendor SDK, is logged as failed_sdk_error.
                    switch (error.getCode()) {
                        case AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_ERROR:
                            key = "failed_network_not_reachable";
                            break;
                        case AcbNativeAd.LOAD_AD_FAILED_REASON_ALREADY_CALLED:
                            key = "failed_already_called";
                            break;
                        case AcbNativeAd.LOAD_AD_FREQUENCY_INVALID:
                            key = "failed_too_frequency";
                            break;
                        case AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_TYPE_FORBID:
                            key = "failed_network_type_forbidden";
                            break;
                        case AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT:
                            key = "failed_request_timeout";
                            break;
                        default:
                            key = "failed_sdk_error";
                    }
                    // The message and the elapsed time are joined with "$&" into one field, and
                    // the whole getCountPerLoad() is counted as failed.
                    AdEventTracker.logEvent("SelmeTra_AdapterRequest", key, error.getMessage() + "$&" + AdEventTracker.formatDuration(System.currentTimeMillis() - loadStartTime), vendorConfig, vendorConfig.getCountPerLoad());
                    completionListener.adOnCompletion(AcbAdAdapter.this, null, error);
                }
                cancel();
            }
        });
    }

    /**
     * Vendor 拉取广告失败的回调
     */
    protected void adsLoadFailed(final AcbError error) {
        // Dropped before loadAd like adsLoadFinished, otherwise posted to the loadAd thread; this
        // is also the path for the timeout and for every check in loadAd.
        if (callbackHandler != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleLoadFailed(error);
                }
            });
        }
    }

    /**
     * Context wrapper whose startActivity, while the keyguard restricts input, also starts the
     * intent once the user unlocks.
     */
    public class AcbContext extends ContextWrapper {
        private Intent pendingIntent;

        public AcbContext(Context ctx) {
            super(ctx);
        }

        @Override
        public void startActivity(Intent intent) {
            // The intent is started right away in both cases. When locked it is also kept in
            // pendingIntent, and each locked call registers its own ACTION_USER_PRESENT receiver
            // that starts whatever pendingIntent holds at unlock and then unregisters itself. Any
            // throwable is ignored, so a failed start returns normally.
            try {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    pendingIntent = intent;
                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (pendingIntent != null) {
                                AcbContext.super.startActivity(pendingIntent);
                            }
                            unregisterReceiver(this);
                        }
                    };

                    registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
                }
                super.startActivity(intent);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Can be called any number of times: the cancel event and the CANCELED status happen only
     * while RUNNING, but the timeout timer is stopped and the listener cleared on every call.
     */
    public void cancel() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (finishTimer != null) {
            finishTimer.cancel();
        }
        if (status == AcbTaskOperationStatus.RUNNING) {
            AdEventTracker.logEvent("SelmeTra_AdapterRequest", "cancel", null, vendorConfig, vendorConfig.getCountPerLoad());
            status = AcbTaskOperationStatus.CANCELED;
            if (AcbLog.isDebugging())
                AcbLog.d("AcbAd", "Cancel loading ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlamentId()));
        }
        completionListener = null;
    }

    /**
     * On success error is null and ads holds at most getCountPerLoad() ads, or null if the
     * subclass reported null; on failure ads is null and error is set.
     */
    public interface AcbAdOnCompletionListener {
        void adOnCompletion(AcbAdAdapter adapter, List<AcbAd> ads, AcbError error);
    }

    /**
     * Must be set before a result's finishTimer runs; a listener set later misses that result, and
     * its ads are released.
     */
    public void setAdsOnCompletion(AcbAdOnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * INIT until loadAd, RUNNING while loading, then SUCCESS, FAILED or CANCELED.
     */
    public AcbTaskOperationStatus getStatus() {
        return status;
    }
}
