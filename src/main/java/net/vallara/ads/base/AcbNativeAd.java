/*
 * Provides the shared behavior of native ads: subclasses supply content (title, body, call to
 * action, icon and image URLs) and bind click handling in onRegister. registerView logs a show and
 * fills the container's child views through fillContent, then calls onRegister. Clicks reported
 * through onAdClick reach both click listeners on the main thread and are logged for analytics.
 * loadResource downloads the icon and/or image through FileConnectionQueue under a per-instance
 * tag, merges the results into one callback and posts it back to the caller's thread.
 * cancelLoadResource and doRelease stop such loads by setting a flag and removing the tagged
 * tasks.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.R;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.FileConnection.AcbFileConnection;
import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.countrycode.AcbCountryCodeManager;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public abstract class AcbNativeAd extends AcbAd {


    /**
     * Bit flags combined with OR: ICON is 1 and IMAGE is 2, so passing 3 to loadResource requests
     * both files.
     */
    public static int LOAD_RESOURCE_TYPE_ICON = 1;
    public static int LOAD_RESOURCE_TYPE_IMAGE = 2;

    /**
     * Element keys; getDefaultClickableElements returns all seven.
     */
    public static final String AD_ELEMENT_CALLTOACTION = "callToAction";
    public static final String AD_ELEMENT_CONTENT = "content";
    public static final String AD_ELEMENT_BODY = "body";
    public static final String AD_ELEMENT_TITLE = "title";
    public static final String AD_ELEMENT_SUBTITLE = "subtitle";
    public static final String AD_ELEMENT_IMAGE = "image";
    public static final String AD_ELEMENT_ICON = "icon";

    /**
     * Failure reason codes with the same numbers as those in AcbInterstitialAd; 1 (UNKNOWN) also
     * replaces a null download error in loadResources.
     */
    public static final int LOAD_AD_FAILED_REASON_UNKNOWN = 1;
    public static final int LOAD_AD_FAILED_REASON_NETWORK_ERROR = 2;
    public static final int LOAD_AD_FAILED_REASON_NO_FILL = 3;
    public static final int LOAD_AD_FAILED_REASON_TOO_FREQUENTLY_FROM_SDK = 4;
    public static final int LOAD_AD_FAILED_REASON_SERVER_ERROR = 5;
    public static final int LOAD_AD_FAILED_REASON_INTERNAL_ERROR = 6;
    public static final int LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID = 7;
    public static final int LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT = 8;
    public static final int LOAD_AD_FAILED_REASON_ALREADY_CALLED = 10;
    public static final int LOAD_AD_FREQUENCY_INVALID = 11;

    public static final int LOAD_AD_FAILED_REASON_IDS_NOT_SET = 12;
    public static final int LOAD_AD_FAILED_REASON_NETWORK_TYPE_FORBID = 13;
    public static final int LOAD_RESOURCE_NOT_SUPPORT = 14;

    /**
     * native error detail info:
     */
    public static final int PLACEMENT_NOT_FOUND = 15;  //广告位不存在
    public static final int CREATE_ADAPTER_FIALED = 16;    //创建adapter失败
    public static final int INVALID_PARAMETER = 17;    //参数无效
    public static final int UNEXPECT_REASON = 18;      //其它原因

    public static final String Message_PlacementNotFound = "PLACEMENT_NOT_FOUND";
    public static final String Message_CreateAdapterFailed = "CreateAdapterFailed";
    public static final String Message_InvalidParameter = "INVALID_PARAMETER";
    public static final String Message_Timeout = "Timeout";
    public static final String Message_NetworkNotReachable = "NetworkNotReachable";
    public static final String Message_AdLoadedFailed = "AdLoadedFailed";


    public AcbNativeAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    /**
     * Set in doRelease and never reset in this class.
     */
    private boolean released = false;
    public boolean isAdReleased() {
        return released;
    }

    @Override
    public String getAdinfo() {
        return "vendor=" + getVendor() + ", packageName=" + getPackageName() + ", title=" + getTitle() + ", body="
                + getBody() + ", cpm=" + getCpm() + ", expireTime=" + (int) getExpiredTime();
    }

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getImageUrl();

    public abstract String getIconUrl();

    @Override
    public abstract String getPackageName();

    /**
     * A new list is built on each call, so callers may change it freely; it holds seven keys,
     * image first and content last.
     */
    public List<String> getDefaultClickableElements() {
        List<String> clickableElements = new ArrayList<>();
        clickableElements.add(AD_ELEMENT_IMAGE);
        clickableElements.add(AD_ELEMENT_ICON);
        clickableElements.add(AD_ELEMENT_TITLE);
        clickableElements.add(AD_ELEMENT_BODY);
        clickableElements.add(AD_ELEMENT_SUBTITLE);
        clickableElements.add(AD_ELEMENT_CALLTOACTION);
        clickableElements.add(AD_ELEMENT_CONTENT);
        return clickableElements;
    }

    public abstract void unregister();

    /**
     * No-op in the base class; subclasses override to report an impression.
     */
    public void handleImpression(Context context) {

    }

    public void handleClick(Context context) {

    }

    /**
     * The config is read under adAdapter, then the lowercased vendor name, then Tier2PageInUse,
     * with false as the first argument. needShowFullAd is consulted only when that flag is true.
     */
    public boolean indeedNeedShowFullAd(AcbNativeAdContainerView hsNativeAdContainerView) {
        boolean tier2PageInUse = AdConfig.optBoolean(false, "adAdapter", getVendor().name().toLowerCase(Locale.US), "Tier2PageInUse");
        return tier2PageInUse && needShowFullAd(hsNativeAdContainerView);
    }

    public boolean needComplyPolicy() {
        return false;
    }

    protected abstract boolean needShowFullAd(AcbNativeAdContainerView hsNativeAdContainerView);

    /**
     * Called alongside nativeClickListener in onAdClick; doRelease also clears it.
     */
    protected void setFullAdClickListener(AcbNativeClickListener clickListener) {
        fullAdClickListener = clickListener;
    }

    protected void clearFullAdClickListener() {
        fullAdClickListener = null;
    }

    public FullAdListener getFullAdListener() {
        return fullAdListener;
    }

    public void setFullAdListener(FullAdListener listener) {
        fullAdListener = listener;
    }

    /**
     * With a null container nothing is filled or registered, and show_failed is logged only when
     * isFullPage is false. Otherwise show_success is logged, the views are filled, and only then
     * is onRegister called, so the subclass sees populated views.
     */
    public void registerView(AcbNativeAdContainerView hsNativeAdContainerView, List<View> views, boolean isFullPage) {
        if (null == hsNativeAdContainerView) {
            AcbLog.i("registerView(), hsNativeAdContainerView is null, Return Null!");
            if (!isFullPage) {
                AdEventTracker.logEvent("SelmeTra_AppShowAd", "show_failed", "hsNativeAdContainerView", getVendorConfig(), 1);
            }
            return;
        }

        if (AcbCountryCodeManager.getInstance().getCountryCode() == null) {
        }
        AdEventTracker.logEvent("SelmeTra_AppShowAd", "show_success", null, getVendorConfig(), 1);
        fillContent(hsNativeAdContainerView);
        View contentView = hsNativeAdContainerView.getContentView();
        // This debug toast uses needShowFullAd directly, not indeedNeedShowFullAd, so the
        // Tier2PageInUse flag is not consulted. It appears only with a policy config in TOAST mode
        // while debugging.
        if (needShowFullAd(hsNativeAdContainerView) &&
                getVendorConfig().getPolicyConfig() != null &&
                getVendorConfig().getPolicyConfig().getPolicyBreakingMode() == AcbPolicyConfig.PolicyBreakingMode.TOAST &&
                AcbLog.isDebugging()) {
            Toast.makeText(contentView.getContext(), getVendor().name() + "元素显示不全，不符合Policy", Toast.LENGTH_SHORT).show();
        }
        onRegister(contentView, views);

        // Only vendor names ending in "native" log this event, once with a placement-keyed map
        // holding an empty value and once with null.
        String vendor = getVendor().name().toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(vendor)) {
            if (vendor.endsWith("native")) {
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put(getVendorConfig().getPlacementName(), "");
                AcbAnalytics.logEventToAppsFlyer("lib_2", eventMap);
                AcbAnalytics.logEventToAppsFlyer("lib_2", null);
            }
        }
    }

    private FullAdListener fullAdListener;

    protected abstract void onRegister(View contentView, List<View> views);

    /**
     * Each container view is optional and null-checked, and each one filled is made non-clickable.
     * A debug string replaces the real text only while debugging and only when it is non-empty.
     */
    protected void fillContent(AcbNativeAdContainerView hsNativeAdContainerView) {
        View adTitleView = hsNativeAdContainerView.getAdTitleView();
        if (null != adTitleView) {
            adTitleView.setClickable(false);
            if (adTitleView instanceof TextView) {
                if (AcbLog.isDebugging() && !TextUtils.isEmpty(debugTitle)) {
                    ((TextView) adTitleView).setText(debugTitle);
                } else {
                    ((TextView) adTitleView).setText(getTitle());
                }
            }
        }

        View adSubTitleView = hsNativeAdContainerView.getAdSubTitleView();
        if (null != adSubTitleView) {
            adSubTitleView.setClickable(false);
            if (adSubTitleView instanceof TextView) {
                if (AcbLog.isDebugging() && !TextUtils.isEmpty(debugSubtitle)) {
                    ((TextView) adSubTitleView).setText(debugSubtitle);
                } else {
                    ((TextView) adSubTitleView).setText(getSubtitle());
                }
            }

        }

        View adBodyView = hsNativeAdContainerView.getAdBodyView();
        if (null != adBodyView) {
            adBodyView.setClickable(false);
            if (adBodyView instanceof TextView) {
                if (AcbLog.isDebugging() && !TextUtils.isEmpty(debugBody)) {
                    ((TextView) adBodyView).setText(debugBody);
                } else {
                    ((TextView) adBodyView).setText(getBody());
                }
            }
        }
        // Button is tested before TextView; since Button extends TextView, both branches set the
        // same text.
        View adActionView = hsNativeAdContainerView.getAdActionView();
        if (null != adActionView) {
            adActionView.setClickable(false);
            if (adActionView instanceof Button) {
                if (AcbLog.isDebugging() && !TextUtils.isEmpty(debugCallToAction)) {
                    ((Button) adActionView).setText(debugCallToAction);
                } else {
                    ((Button) adActionView).setText(getCallToAction());
                }
            } else if (adActionView instanceof TextView) {
                if (AcbLog.isDebugging() && !TextUtils.isEmpty(debugCallToAction)) {
                    ((TextView) adActionView).setText(debugCallToAction);
                } else {
                    ((TextView) adActionView).setText(getCallToAction());
                }
            }
        }

        AcbNativeAdIconView adIconView = hsNativeAdContainerView.getAdIconView();
        if (null != adIconView) {
            adIconView.setClickable(false);
            handleAdIconDisplay(hsNativeAdContainerView.getContext(), adIconView);
        }

        // Existing children are removed before the media is filled, so a reused container does not
        // stack images.
        AcbNativeAdPrimaryView adPrimaryView = hsNativeAdContainerView.getAdPrimaryView();
        if (null != adPrimaryView) {
            adPrimaryView.setClickable(false);
            adPrimaryView.removeAllViews();
            handleAdMediaDisplay(hsNativeAdContainerView.getContext(), adPrimaryView);
        }

        // The ad-choice slot is emptied and made INVISIBLE, which keeps its layout space;
        // subclasses may fill it later.
        ViewGroup adChoiceView = hsNativeAdContainerView.getAdChoiceView();
        if (null != adChoiceView) {
            adChoiceView.removeAllViews();
            adChoiceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * debugImageUrl starts as null rather than empty; TextUtils.isEmpty treats both alike, so the
     * real URL is used unless a debug value is set.
     */
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView primaryView) {
        if (AcbLog.isDebugging() && !TextUtils.isEmpty(debugImageUrl)) {
            primaryView.fillNormalImageView(context, debugImageUrl);
        } else {
            primaryView.fillNormalImageView(context, getImageUrl());
        }
    }

    protected void handleAdIconDisplay(Context context, AcbNativeAdIconView iconView) {
        if (AcbLog.isDebugging() && !TextUtils.isEmpty(debugIconUrl)) {
            iconView.fillIconImageView(context, debugIconUrl);
        } else {
            iconView.fillIconImageView(context, getIconUrl());
        }
    }

    /**
     * Both listeners are posted to the main looper and read when the runnable runs. The analytics
     * below therefore happen first, and a release before the post runs suppresses the callbacks
     * because doRelease nulls the listeners. The click event is logged for every vendor, while
     * lib_3 and the autopilot event are logged only for names ending in "native".
     */
    protected void onAdClick() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != nativeClickListener) {
                    nativeClickListener.onAdClick(AcbNativeAd.this);
                }

                if (null != fullAdClickListener) {
                    fullAdClickListener.onAdClick(AcbNativeAd.this);
                }
            }
        });
        String vendor = getVendor().name().toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(vendor)) {
            if (vendor.endsWith("native")) {
                AcbLog.d("AutopilotAdClick - " + vendor);
                sendAutopilotAdClickEvent();
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put(getVendorConfig().getPlacementName(), "");
                AcbAnalytics.logEventToAppsFlyer("lib_3", eventMap);
                AcbAnalytics.logEventToAppsFlyer("lib_3", null);
            }
        }
        AdEventTracker.logEvent("SelmeTra_AppShowAd", "click", null, getVendorConfig(), 1);
    }

    public interface FullAdListener {
        void onFullAdWillShow(AcbNativeAd acbNativeAd);

        void onFullAdWillClose(AcbNativeAd acbNativeAd);
    }

    public interface AcbNativeClickListener {
        void onAdClick(AcbAd acbAd);
    }

    public interface LoadResourceListener {
        void onLoadSucc(AcbNativeAd acbNativeAd);

        void onLoadFailed(AcbNativeAd acbNativeAd, AcbError error);
    }

    public enum AdType {
        UNKNOWN,
        APP,
        CONTENT
    }

    /**
     * When both package names are non-empty, only they are compared. For example, ads "a.b" and
     * "a.b" are equal even with different titles. If either package name is empty, title and body
     * must both match.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof AcbNativeAd) {
            AcbNativeAd ad = (AcbNativeAd) other;
            if (!TextUtils.isEmpty(getPackageName()) && !TextUtils.isEmpty(ad.getPackageName())) {
                return TextUtils.equals(getPackageName(), ad.getPackageName());
            } else {
                return TextUtils.equals(getTitle(), ad.getTitle()) && TextUtils.equals(getBody(), ad.getBody());
            }
        }
        return false;
    }

    /**
     * An arrow image is added into the icon view only when an icon view exists and the container
     * has no dedicated arrow view.
     */
    public void addAdArrow(AcbNativeAdContainerView hsNativeAdContainerView) {
        AcbNativeAdIconView adIconView = hsNativeAdContainerView.getAdIconView();
        ViewGroup adArrowView = hsNativeAdContainerView.getAdArrowView();
        if (adIconView != null && adArrowView == null) {
            ImageView arrowImageView = new ImageView(hsNativeAdContainerView.getContext());
            arrowImageView.setImageResource(R.drawable.lib_native_ad_arrow);
            adIconView.addView(arrowImageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private AcbNativeClickListener fullAdClickListener;
    private AcbNativeClickListener nativeClickListener;

    public void setNativeClickListener(AcbNativeClickListener clickListener) {
        this.nativeClickListener = clickListener;
    }

    /**
     * Wraps the view in a new FrameLayout using the view's own width and height, or WRAP_CONTENT
     * when it has no layout params. nativeAdView must not already have a parent, or addView throws
     * IllegalStateException.
     */
    public View getAdContainerView(AcbNativeAdContainerView containerView, Context context, View nativeAdView) {

        FrameLayout layout = new FrameLayout(context);
        ViewGroup.LayoutParams layoutParams = nativeAdView.getLayoutParams();
        int width = layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.width;
        int height = layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.height;
        layout.addView(nativeAdView, width, height);
        layout.setVisibility(View.VISIBLE);
        return layout;
    }

    /**
     * cancelLoadResource sets loadCancelled, so any results still queued for delivery are dropped.
     * The click listeners are cleared last, which also silences onAdClick runnables not yet run.
     */
    @Override
    protected void doRelease() {
        super.doRelease();
        released = true;
        unregister();
        cancelLoadResource();
        nativeClickListener = null;
        fullAdClickListener = null;
    }

    public static final String TAG = AcbNativeAd.class.getSimpleName();

    public void loadResource(final int resourceTypes, final LoadResourceListener listener) {
        loadResource(resourceTypes, false, listener);
    }

    public void loadResource(final int resourceTypes, final boolean background, final LoadResourceListener listener) {
        // Created on the calling thread, which therefore needs a Looper. Results are posted back
        // to that thread, while the downloads start from the main thread. A new request ends an
        // earlier cancel.
        final Handler handler = new Handler();
        loadCancelled = false;

        // loadResources runs on the main thread. A null listener is passed through as null, so
        // background preloads queue downloads with no callback.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadResources(resourceTypes, background, listener == null ? null : new LoadResourceListener() {
                    @Override
                    public void onLoadSucc(final AcbNativeAd acbNativeAd) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is read when the result is delivered on the caller's
                                // thread. A cancel that arrives after the download finished but
                                // before delivery still suppresses the callback.
                                if (!loadCancelled) {
                                    listener.onLoadSucc(acbNativeAd);
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadFailed(final AcbNativeAd acbNativeAd, final AcbError error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!loadCancelled) {
                                    listener.onLoadFailed(acbNativeAd, error);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Builds the list of (URL, type) pairs, icon first, keeping only requested types whose URL is
     * non-empty. With nothing to load, success is posted on the current thread's looper, which is
     * the main thread when reached from loadResource.
     */
    private void loadResources(int resourceTypes, boolean background, final LoadResourceListener listener) {
        final List<Pair<String, Integer>> resources = new ArrayList<>();

        if ((LOAD_RESOURCE_TYPE_ICON & resourceTypes) == LOAD_RESOURCE_TYPE_ICON && !TextUtils.isEmpty(getIconUrl())) {
            resources.add(new Pair<String, Integer>(getIconUrl(), LOAD_RESOURCE_TYPE_ICON));
        }

        if ((LOAD_RESOURCE_TYPE_IMAGE & resourceTypes) == LOAD_RESOURCE_TYPE_IMAGE && !TextUtils.isEmpty(getImageUrl())) {
            resources.add(new Pair<String, Integer>(getImageUrl(), LOAD_RESOURCE_TYPE_IMAGE));
        }

        if (resources.isEmpty()) {
            if (null != listener) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadSucc(AcbNativeAd.this);
                    }
                });
            }
            return;
        }
        // Counts finished downloads and keeps the last error
        final class ResourceLoadState {
            private int count = 0;
            private AcbError error = null;
        }
        final ResourceLoadState state = new ResourceLoadState();

        for (Pair<String, Integer> resourcePair : resources) {
            final String resourceUrl = resourcePair.first;
            final int resourceType = resourcePair.second;

            // Every connection carries this instance's tag, so cancelLoadResource can remove all
            // of this ad's queued tasks in one call.
            AcbFileConnection fileConnection = new AcbFileConnection(AcbApplicationHelper.getContext(), resourceUrl, null);
            fileConnection.setFileConnectionListener(new AcbFileConnection.AcbFileConnectionListener() {
                @Override
                public void onConnectionSuccess() {
                    onLoaded(null);
                    AcbLog.d("AdAdapter", "load resource(" + (resourceType == LOAD_RESOURCE_TYPE_ICON ? "icon" : "image") + ") success");
                }

                @Override
                public void onConnectionFailed(AcbError error) {
                    // A null error is replaced with an UNKNOWN error so the failure is still
                    // recorded in state and reported.
                    onLoaded(error == null ? new AcbError(LOAD_AD_FAILED_REASON_UNKNOWN, "Unknown error") : error);
                    if (AcbLog.isDebugging()) {
                        AcbLog.d("AdAdapter", "load resource(" + (resourceType == LOAD_RESOURCE_TYPE_ICON ? "icon" : "image") + ") failed : " + error);
                    }
                }

                // The callback fires once, when the count reaches the list size. Example: the icon
                // succeeds and the image fails, so the count reaches 2 of 2 with the image error
                // set, and onLoadFailed is called. Failure is reported if any download failed.
                private void onLoaded(AcbError error) {
                    state.count++;
                    if (error != null) {
                        state.error = error;
                    }
                    if (state.count == resources.size()) {
                        if (null != listener) {
                            if (state.error == null) {
                                listener.onLoadSucc(AcbNativeAd.this);
                            } else {
                                listener.onLoadFailed(AcbNativeAd.this, state.error);
                            }
                        }
                    }
                }
            });
            fileConnection.setTag(createTaskTag());
            FileConnectionQueue.getInstance().addTask(fileConnection);
            AcbLog.d("AdAdapter", "start load resource : " + (resourceType == LOAD_RESOURCE_TYPE_ICON ? "icon" : "image"));
        }
    }

    //Just add Task to pool
    @Override
    public void preLoadIcon() {
        // Passes background as true with no listener, so only the download is queued.
        loadResource(LOAD_RESOURCE_TYPE_ICON, true, null);
    }

    //Just add Task to pool
    @Override
    public void preLoadImage() {
        loadResource(LOAD_RESOURCE_TYPE_IMAGE, true, null);
    }

    /**
     * The path is derived from the URL through AcbFileUtils, and whether the file exists is not
     * checked. Types other than 1 and 2 return null.
     */
    public String getResourceFilePath(int resourceType) {
        if (resourceType == LOAD_RESOURCE_TYPE_ICON) {
            return AcbFileUtils.getDiskCachePath(AcbApplicationHelper.getContext(), getIconUrl());
        } else if (resourceType == LOAD_RESOURCE_TYPE_IMAGE) {
            return AcbFileUtils.getDiskCachePath(AcbApplicationHelper.getContext(), getImageUrl());
        }
        return null;
    }

    /**
     * The flag is set at once on the calling thread, but removal of queued tasks is posted to the
     * main thread, where loadResources adds them.
     */
    public void cancelLoadResource() {
        loadCancelled = true;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AcbLog.d("AdAdapter", "cancelLoadResource");
                FileConnectionQueue.getInstance().removeTasks(AcbNativeAd.this.createTaskTag());
            }
        });
    }

    /**
     * Combines the class name with the identity hash, giving for example "SomeAd@12345678", so
     * each instance's tasks share one tag.
     */
    private String createTaskTag() {
        return this.getClass().getName() + "@" + System.identityHashCode(this);
    }

    /**
     * Written by loadResource and cancelLoadResource, and read on the thread that called
     * loadResource when results are delivered.
     */
    private boolean loadCancelled = false;

    /**
     * Static debug overrides shared by every instance; fillContent and the image handlers use them
     * only while debugging and only when non-empty.
     */
    private static String debugSubtitle = "";
    private static String debugTitle = "";
    private static String debugImageUrl;
    private static String debugIconUrl;
    private static String debugBody = "";
    private static String debugCallToAction = "";
}
