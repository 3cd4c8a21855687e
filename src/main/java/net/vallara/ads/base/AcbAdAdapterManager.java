/*
 * Starts ad vendor SDKs once per process and tracks the app's first activity. init registers
 * activity lifecycle callbacks and starts a thread with its own Looper that calls each network
 * adapter's static initializeSDK with a null callback, each call in its own try so a throwing SDK
 * does not stop the rest. The first activity created after init is held through a SoftReference,
 * and its creation also starts the rewarded video SDKs in initRewardedVideoSdks; destroying that
 * activity clears the reference. A separate list of high-CPM placement ids only grows.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.AdcolonyRewardedVideoAdapter.AdcolonyRewardedVideoAdapter;
import net.vallara.ads.adadapter.AdmobBannerAdapter.AdmobBannerAdapter;
import net.vallara.ads.adadapter.AdmobInterstitialAdapter.AdmobInterstitialAdapter;
import net.vallara.ads.adadapter.AdmobNativeAdapter.AdmobNativeAdapter;
import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAdapter;
import net.vallara.ads.adadapter.AmazonBannerAdapter.AmazonBannerAdapter;
import net.vallara.ads.adadapter.ApplovinInterstitialAdapter.ApplovinInterstitialAdapter;
import net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter.ApplovinRewardedVideoAdapter;
import net.vallara.ads.adadapter.ChartboostRewardedVideoAdapter.ChartboostRewardedVideoAdapter;
import net.vallara.ads.adadapter.FlurryInterstitialAdapter.FlurryInterstitialAdapter;
import net.vallara.ads.adadapter.FlurryNativeAdapter.FlurryNativeAdapter;
import net.vallara.ads.adadapter.InneractiveBannerAdapter.InneractiveBannerAdapter;
import net.vallara.ads.adadapter.InneractiveInterstitialAdapter.InneractiveInterstitialAdapter;
import net.vallara.ads.adadapter.IronsourceInterstitialAdapter.IronsourceInterstitialAdapter;
import net.vallara.ads.adadapter.IronsourceRewardedVideoAdapter.IronsourceRewardedVideoAdapter;
import net.vallara.ads.adadapter.NexageBannerAdapter.NexageBannerAdapter;
import net.vallara.ads.adadapter.OpenxBannerAdapter.OpenxBannerAdapter;
import net.vallara.ads.adadapter.PubnativeNativeAdapter.PubnativeNativeAdapter;
import net.vallara.ads.adadapter.UnityRewardedVideoAdapter.UnityRewardedVideoAdapter;
import net.vallara.ads.adadapter.VungleRewardedVideoAdapter.VungleRewardedVideoAdapter;
import net.vallara.ads.adadapter.YeahmobiNativeAdapter.YeahmobiNativeAdapter;
import net.vallara.ads.common.utils.AcbLog;

public class AcbAdAdapterManager {
    /**
     * A SoftReference, so the activity may be reclaimed and getFirstActivity then returns null.
     * The reference object stays non-null even after clear, so onActivityCreated sets it, and
     * starts the rewarded SDKs, only for the first activity.
     */
    private static SoftReference<Activity> firstActivity;
    /**
     * Read and set only inside the synchronized init, so the lifecycle callbacks and the init
     * thread are set up once.
     */
    private static boolean initialized = false;
    private static List<String> highCpmPlacementIds;

    static
    {
        highCpmPlacementIds = new ArrayList<>();
    }

    /**
     * Called from onActivityCreated on the main thread. Catching Throwable also covers Errors, so
     * one SDK failing to load or start leaves the others to run.
     */
    private static void initRewardedVideoSdks(Application application) {
        try {
            AdcolonyRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }
        try {
            UnityRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }
        try {
            ChartboostRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            IronsourceRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null before any activity is created, after the first one is destroyed, or after the
     * reference was reclaimed.
     */
    public static Activity getFirstActivity() {
        if (firstActivity != null && firstActivity.get() != null) {
            return firstActivity.get();
        }
        return null;
    }

    /**
     * Returns the live list itself, not a copy, so callers see later additions and any change a
     * caller makes reaches every other caller.
     */
    public static List<String> getHighCpmList()
    {
        return highCpmPlacementIds;
    }

    /**
     * The flag is set before registering, and a second call only logs. Callbacks see only
     * activities created after registration, so calling this after the first activity's onCreate
     * makes the next created activity the one remembered.
     */
    public synchronized static void init(final Application application) {
        AcbLog.i("SelmeTraInit","AcbAdAdapterManager  init");
        if (!initialized) {
            initialized = true;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    if (firstActivity == null) {
                        firstActivity = new SoftReference<>(activity);
                        initRewardedVideoSdks(application);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (firstActivity != null && firstActivity.get() != null) {
                        if (activity == firstActivity.get()) {
                            firstActivity.clear();
                        }
                    }
                }
            });
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Looper.prepare gives this thread a looper, so initializeSDK code that
                    // creates a Handler on the current thread works. Looper.loop then processes
                    // its messages and keeps the thread running after initInternal returns.
                    Looper.prepare();

                    initInternal(application);

                    Looper.loop();
                }
            }).start();
            AcbLog.i("SelmeTraInit","AcbAdAdapterManager  init end");
        }
    }

    /**
     * Runs every initializeSDK on the calling thread in a fixed order and ignores any throwable
     * from each. It does not check initialized, so calling it directly repeats each call.
     */
    public static void initInternal(final Application application) {
        AcbLog.i("SelmeTraInit","AcbAdAdapterManager  initInternal");
        try {
            AdmobNativeAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            AdmobInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            AdmobBannerAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            AdmobRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            YeahmobiNativeAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            ApplovinInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            FlurryNativeAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            FlurryInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            AmazonBannerAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            InneractiveBannerAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            InneractiveInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            OpenxBannerAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            NexageBannerAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            IronsourceInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            VungleRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            PubnativeNativeAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        try {
            ApplovinRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable ignored) {
        }

        AcbLog.i("SelmeTraInit","AcbAdAdapterManager  initInternal end");
    }

    /**
     * Appends, keeping duplicates across calls; a null list makes addAll throw
     * NullPointerException.
     */
    public static synchronized void setHighCpmPlacementIds(List<String> highCpmList)
    {
        highCpmPlacementIds.addAll(highCpmList);
    }
}
