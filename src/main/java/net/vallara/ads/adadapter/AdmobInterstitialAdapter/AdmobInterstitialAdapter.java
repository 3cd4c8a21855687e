/*
 * Loads AdMob interstitials for the ad framework and initializes the AdMob SDK once per process.
 * initializeSDK() checks that the SDK classes exist, runs MobileAds initialization on
 * initSdkHandler, and posts the callback back to the calling thread. The static initialized flag
 * records success and answers isAlreadyInit(). onLoad() builds a new InterstitialAd on the main
 * looper with the first placement id. adListener then either maps an SDK error code to a framework
 * failure reason or hands the loaded SDK object to a new AdmobInterstitialAd, giving up the
 * adapter's own reference.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class AdmobInterstitialAdapter extends AcbInterstitialAdapter
{
    protected InterstitialAd interstitialAd;
    private static boolean initialized = false;

    public AdmobInterstitialAdapter(Context context, AcbVendorConfig vendorConfig)
    {
        super(context, vendorConfig);
    }

    /**
     * Returns true only when the AdMob InterstitialAd class can be loaded and the device runs
     * Gingerbread or later; a missing SDK returns false without logging.
     */
    public static boolean initSDK(Context context)
    {
        try
        {
            Class.forName("com.google.android.gms.ads.InterstitialAd");
        } catch (ClassNotFoundException e)
        {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        {
            AcbLog.i("AdmobInterstitialAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
        } else
        {
            return true;
        }
        return false;
    }

    /**
     * The callback runs in every path, including when the SDK is absent or initialization fails,
     * so callers can always continue. new Handler() binds to the calling thread's Looper, so this
     * must be called from a thread that has one; that thread is where the callback runs after the
     * background work.
     */
    public static void initializeSDK(final Application application, final Runnable callback)
    {
        if (initialized)
        {
            if (callback != null)
            {
                callback.run();
            }
            return;
        }
        if (!initSDK(application))
        {
            if (callback != null)
            {
                callback.run();
            }
            return;
        }

        final Handler handler = new Handler();

        initSdkHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again here because several calls may queue work before the first one has
                // set the flag.
                if (initialized)
                {
                    if (callback != null)
                    {
                        handler.post(callback);
                    }

                    return;
                }


                try
                {
                    String appId = AdConfig.optString("", "adAdapter", "admobinterstitial", "appid");

                    // With no app id configured, initialized stays false and a later call tries
                    // again; an exception from initialize is swallowed with the same effect.
                    if (!TextUtils.isEmpty(appId))
                    {
                        AcbLog.d(AdmobInterstitialAdapter.class.getName(), "MobileAds initialize");
                        long nowTimeMillis = System.currentTimeMillis();
                        MobileAds.initialize(application.getApplicationContext(), appId);
                        AcbLog.d(AdmobInterstitialAdapter.class.getName(), "initialize use time:" + (System.currentTimeMillis() - nowTimeMillis));
                        initialized = true;
                    }
                } catch (Exception ignored)
                {
                }

                if (callback != null)
                {
                    handler.post(callback);
                }
            }
        });
    }

    /**
     * Translates an AdRequest error code to a framework reason, for example ERROR_CODE_NO_FILL
     * becomes LOAD_AD_FAILED_REASON_NO_FILL; any code not listed maps to
     * LOAD_AD_FAILED_REASON_UNKNOWN.
     */
    protected int mapErrorCode(int errorCode)
    {
        switch (errorCode)
        {
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return AcbInterstitialAd.LOAD_AD_FAILED_REASON_NETWORK_ERROR;
            case AdRequest.ERROR_CODE_NO_FILL:
                return AcbInterstitialAd.LOAD_AD_FAILED_REASON_NO_FILL;

            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return AcbInterstitialAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR;

            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return AcbInterstitialAd.LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID;

            default:
                return AcbInterstitialAd.LOAD_AD_FAILED_REASON_UNKNOWN;
        }

    }

    @Override
    protected boolean isAlreadyInit()
    {
        return initialized;
    }

    protected AdListener adListener = new AdListener()
    {
        @Override
        public void onAdFailedToLoad(int i)
        {
            HashMap<String, Object> adapterDetail = new HashMap<String, Object>();
            adapterDetail.put("admobError", "");
            // The raw SDK code is kept as the error message text next to the mapped reason.
            adsLoadFailed(new AcbError(mapErrorCode(i), String.valueOf(i), adapterDetail));
        }

        @Override
        public void onAdLoaded()
        {
            AcbLog.i("AdmobInterstitialAdapter", "onAdLoaded()");
            AdmobInterstitialAd acbAdmobInterstitialAd = new AdmobInterstitialAd(vendorConfig, interstitialAd);
            ArrayList selmeTra = new ArrayList();
            selmeTra.add(acbAdmobInterstitialAd);
            // Clearing the field leaves the wrapper as the only holder of the SDK object, whose
            // constructor has already replaced adListener with the wrapper's own listener.
            interstitialAd = null;
            adsLoadFinished(selmeTra);
        }
    };

    @Override
    public void onLoad()
    {
        // An empty placement id array fails at once with IDS_NOT_SET, and no SDK object is
        // created.
        if (vendorConfig.getPlamentId().length <= 0)
        {
            AcbLog.e("Admob Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbInterstitialAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
            return;
        }

        // The InterstitialAd is created and loaded on the main thread, whatever thread onLoad()
        // was called on.
        Handler handler = new Handler(AcbApplicationHelper.getContext().getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId(vendorConfig.getPlamentId()[0]);
                    interstitialAd.setAdListener(adListener);
                    AcbLog.i("AdmobInterstitialAdapter", "onLoad(), Start Load AdmobInterstitialAd, interstitialAd = " + interstitialAd);
                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (!TextUtils.isEmpty(vendorConfig.getContentUrl()))
                    {
                        builder.setContentUrl(vendorConfig.getContentUrl());
                    }
                    interstitialAd.loadAd(builder.build());
                } catch (Throwable t)
                {
                    // Any Throwable during setup or the load call becomes an UNEXPECT_REASON
                    // failure carrying the full stack trace.
                    adsLoadFailed(new AcbError(AcbNativeAd.UNEXPECT_REASON, "Unexpected exception " + (t == null ? "exception=null" : Log.getStackTraceString(t))));
                }
            }
        });
    }

    @Override
    public void updateVender()
    {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

}
