/*
 * Adapter that fetches one AdMob native ad per load. initializeSDK checks that AdLoader is
 * present, posts the MobileAds setup to initSdkHandler, and hands the callback back to the thread
 * that called it. onLoad posts the AdLoader build and request to the main looper. There the
 * content or app-install listener ends in onNativeAdLoaded and adsLoadFinished, while AdListener
 * failures go through mapErrorCode to adsLoadFailed. The static initialized flag is shared by
 * every instance.
 */
package net.vallara.ads.adadapter.AdmobNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.HashMap;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

/**
 * Loads one AdMob native ad, content or app-install, per onLoad and wraps it in an AdmobNativeAd.
 * The special config's "primaryViewOption" picks how its large image is shown. Clicks that AdMob
 * reports reach the built ad.
 */
public class AdmobNativeAdapter extends AcbAdAdapter
{
    /**
     * Shared across instances and set only after MobileAds.initialize returns without throwing, so
     * a failed attempt or an empty appid lets a later call try again.
     */
    private static boolean initialized = false;
    /**
     * Replaced on each successful load; the adListener forwards clicks to whichever ad is held
     * here.
     */
    private AdmobNativeAd nativeAd;

    public AdmobNativeAdapter(Context context, AcbVendorConfig vendorConfig)
    {
        super(context, vendorConfig);
    }

    /**
     * True when the AdMob AdLoader class is on the class path.
     */
    public static boolean initSDK(Context context)
    {
        try
        {
            // Only the class's presence is tested; the context is not used.
            Class.forName("com.google.android.gms.ads.AdLoader");
        } catch (ClassNotFoundException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Initializes MobileAds once with "adAdapter"/"admobnative"/"appid" on the init thread; while it
     * is empty nothing is initialized. The callback runs in every case, on the caller's thread.
     */
    public static void initializeSDK(final Application application, final Runnable callback)
    {
        // If the SDK is already initialized or the AdMob classes are missing, the callback runs
        // synchronously and no work is posted.
        if (initialized || !initSDK(application))
        {
            if (callback != null)
            {
                callback.run();
            }
            return;
        }
        // Created before posting because new Handler() binds to the calling thread's looper. The
        // caller therefore needs a Looper, and the callback is delivered back to that thread.
        final Handler handler = new Handler();
        initSdkHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String appId = AdConfig.optString("", "adAdapter", "admobnative", "appid");
                    // initialized is checked again inside the posted task because two calls can
                    // both pass the outer check before either task runs.
                    if (!initialized && !TextUtils.isEmpty(appId))
                    {
                        AcbLog.d(AdmobNativeAdapter.class.getName(), "MobileAds initialize");
                        MobileAds.initialize(application.getApplicationContext(), appId);
                        initialized = true;
                    }
                } catch (Exception e)
                {
                    // The exception is only logged: initialized stays false and the callback below
                    // still runs.
                    AcbLog.e(AdmobNativeAdapter.class.getName(), "initialize failed " + e);
                }
                if (callback != null)
                {
                    handler.post(callback);
                }
            }
        });
    }

    /**
     * Maps AdMob request error codes to AcbError codes. Any code not listed becomes 1.
     */
    protected int mapErrorCode(int errorCode)
    {
        // For example, AdRequest.ERROR_CODE_NO_FILL becomes LOAD_AD_FAILED_REASON_NO_FILL, and
        // anything outside these four codes falls to LOAD_AD_FAILED_REASON_UNKNOWN.
        switch (errorCode)
        {
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_ERROR;
            case AdRequest.ERROR_CODE_NO_FILL:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_NO_FILL;
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID;
            default:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_UNKNOWN;
        }
    }

    @Override
    protected boolean isAlreadyInit()
    {
        return initialized;
    }

    private void onNativeAdLoaded(NativeContentAd contentAd, NativeAppInstallAd appInstallAd)
    {
        AcbLog.i("AdmobNativeAdapter", "onNativeAdLoaded(), content = " + (contentAd != null));
        // When the option is absent, "" is passed to PrimaryViewType.parse.
        AdmobNativeAd.PrimaryViewType primaryViewType = AdmobNativeAd.PrimaryViewType.parse(
                AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "", "primaryViewOption"));
        nativeAd = new AdmobNativeAd(vendorConfig, contentAd, appInstallAd, primaryViewType);
        // A one-element list: each successful load reports exactly this one ad.
        ArrayList ads = new ArrayList();
        ads.add(nativeAd);
        adsLoadFinished(ads);
    }

    private final AdListener adListener = new AdListener()
    {
        @Override
        public void onAdFailedToLoad(int i)
        {
            HashMap<String, Object> adapterDetail = new HashMap<String, Object>();
            // The AdMob code itself becomes the message string (code 3 gives "3"), and the detail
            // map holds "admobError" with an empty value.
            adapterDetail.put("admobError", "");
            adsLoadFailed(new AcbError(mapErrorCode(i), String.valueOf(i), adapterDetail));
        }

        @Override
        public void onAdClicked()
        {
            // Clicks that arrive before any ad has loaded are dropped.
            if (nativeAd != null)
            {
                nativeAd.performClick();
            }
        }
    };

    @Override
    public void onLoad()
    {
        // Only the first id is used below; an empty id array fails at once without posting
        // anything.
        if (vendorConfig.getPlamentId().length <= 0)
        {
            AcbLog.e("Admob Native Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
            return;
        }

        // The AdMob loader is built and started on the main thread.
        Handler handler = new Handler(AcbApplicationHelper.getContext().getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Whichever format AdMob returns, both listeners call onNativeAdLoaded with
                    // the other argument set to null.
                    AdLoader adLoader = new AdLoader.Builder(context, vendorConfig.getPlamentId()[0])
                            .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener()
                            {
                                @Override
                                public void onAppInstallAdLoaded(NativeAppInstallAd ad)
                                {
                                    onNativeAdLoaded(null, ad);
                                }
                            })
                            .forContentAd(new NativeContentAd.OnContentAdLoadedListener()
                            {
                                @Override
                                public void onContentAdLoaded(NativeContentAd ad)
                                {
                                    onNativeAdLoaded(ad, null);
                                }
                            })
                            .withAdListener(adListener)
                            .build();
                    AdRequest.Builder builder = new AdRequest.Builder();
                    // An empty content URL is left off the request.
                    if (!TextUtils.isEmpty(vendorConfig.getContentUrl()))
                    {
                        builder.setContentUrl(vendorConfig.getContentUrl());
                    }
                    adLoader.loadAd(builder.build());
                } catch (Throwable t)
                {
                    // Catching Throwable rather than Exception means a missing or mismatched AdMob
                    // class at run time still ends as a load failure, with the stack trace in the
                    // message.
                    adsLoadFailed(new AcbError(AcbNativeAd.UNEXPECT_REASON, "Unexpected exception " + Log.getStackTraceString(t)));
                }
            }
        });
    }

    @Override
    public void updateVender()
    {
        // Ads expire 3600 seconds after loading and requests are limited to 100 per 5 minutes;
        // with no per-load cap, the overload's -1 applies.
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }
}
