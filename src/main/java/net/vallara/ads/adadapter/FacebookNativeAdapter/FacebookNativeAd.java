/*
 * Wraps a loaded Facebook NativeAd as an AcbNativeAd, answering the base class's content getters
 * from the SDK object and filling the library's container view with media, AdChoices and arrow
 * views. The display mode chosen at construction, MEDIAVIEW or IMAGEVIEW, decides whether the
 * SDK's MediaView or the base class renders the media, and whether image resources are loaded.
 * Timing is shared through three fields: onRegister stamps registerTime, the SDK impression
 * callback stamps impressionTime and a click stamps clickTime, and each later pair is logged to
 * analytics as a bucketed delay.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.utils.AcbLog;

/**
 * <b>Facebook Native Advertising Ad of SelmeTra AD Lib</b><br/>
 * Provide the ability of updating UI of Facebook NativeAd, a Subclass of AcbNativeAd
 * Update Ad UI of Facebook Ads, as Title, Body, photo, CTA, Choice Icon etc.
 */
public class FacebookNativeAd extends AcbNativeAd {

    /**
     * com.facebook.ads.NativeAd
     */
    private NativeAd nativeAd;

    /**
     * Facebook AdView
     */
    private MediaView mediaView;
    /**
     * Upper-cased display mode; only MEDIAVIEW and IMAGEVIEW are acted on, by handleAdMediaDisplay
     * and loadResource.
     */
    private String primaryViewType;

    /**
     * Millisecond timestamps that stay 0 until their event happens, so a delay measured from an
     * unset start equals the whole clock value and lands in the 3sUP bucket.
     */
    private long registerTime;
    private long impressionTime;
    private long clickTime;

    /**
     * Shared by every instance: timing is logged only for ads whose vendor config placement name
     * equals this value, so null or empty turns timing analytics off.
     */
    public static String placementName = null;

    /**
     * Constructor With vendorConfig, facebook NativeAd, primaryViewOption
     *
     * @param vendorConfig     vendorConfig
     * @param nativeAd         facebook NativeAd
     * @param primaryViewOption FacebookAd View Setting
     */
    FacebookNativeAd(AcbVendorConfig vendorConfig, NativeAd nativeAd, String primaryViewOption) {
        super(vendorConfig);
        this.nativeAd = nativeAd;
        // Locale.US keeps the match against MEDIAVIEW and IMAGEVIEW independent of the device
        // locale, e.g. "mediaView" becomes "MEDIAVIEW".
        this.primaryViewType = primaryViewOption.toUpperCase(Locale.US);
        if (TextUtils.isEmpty(this.primaryViewType)) {
            this.primaryViewType = "MEDIAVIEW";
        }
        AcbLog.d(this.primaryViewType);
        // This listener replaces the one set by the adapter while loading, so clicks and
        // impressions now reach this wrapper; the load and error callbacks are no longer needed
        // and stay empty.
        this.nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                // The base class hears of the click first, then the click is timed against both
                // the impression and the registration.
                onAdClick();
                clickTime = System.currentTimeMillis();
                logTimeEvent("impression_click", impressionTime, clickTime);
                logTimeEvent("register_click", registerTime, clickTime);
            }

            @Override
            public void onLoggingImpression(Ad ad) {

                impressionTime = System.currentTimeMillis();
                logTimeEvent("register_impression", registerTime, impressionTime);
            }
        });
    }

    /**
     * Sorts the delay from startTime to endTime into a fixed bucket and logs it under placement
     * name plus first placement id. Example: registration at 1000 ms and impression at 1350 ms
     * give 350, not below 200 but below 500, so the bucket is "500"; an end before the start gives
     * "0", and 3000 ms or more gives "3sUP".
     */
    private void logTimeEvent(String name, long startTime, long endTime) {
        if (!TextUtils.isEmpty(placementName) && getVendorConfig() != null && getVendorConfig().getPlacementName() != null) {
            if (placementName.equals(getVendorConfig().getPlacementName())) {
                if (getVendorConfig().getPlamentId().length > 0) {
                    long time = endTime - startTime;
                    String eventKey = null;
                    if (time < 0) {
                        eventKey = "0";
                    } else if (time < 100) {
                        eventKey = "100";
                    } else if (time < 200) {
                        eventKey = "200";
                    } else if (time < 500) {
                        eventKey = "500";
                    } else if (time < 700) {
                        eventKey = "700";
                    } else if (time < 1000) {
                        eventKey = "1000";
                    } else if (time < 1500) {
                        eventKey = "1500";
                    } else if (time < 2000) {
                        eventKey = "2000";
                    } else if (time < 3000) {
                        eventKey = "3000";
                    } else {
                        eventKey = "3sUP";
                    }
                    AcbAnalytics.logEvent(getVendorConfig().getPlacementName() + getVendorConfig().getPlamentId()[0], name, eventKey);
                }
            }
        }
    }

    @Override
    public boolean needComplyPolicy() {
        return true;
    }

    @Override
    public String getTitle() {
        return nativeAd.getAdTitle();
    }

    @Override
    public String getSubtitle() {
        return nativeAd.getAdSubtitle();
    }

    @Override
    public String getBody() {
        return nativeAd.getAdBody();
    }

    @Override
    public String getCallToAction() {
        return nativeAd.getAdCallToAction();
    }

    @Override
    public String getIconUrl() {
        // Returns an empty string rather than null when the SDK has no icon; getImageUrl does the
        // same for the cover image.
        String imageUrl = "";
        NativeAd.Image icon = nativeAd.getAdIcon();
        if (icon != null) {
            imageUrl = icon.getUrl();
        }
        return imageUrl;
    }

    @Override
    public String getImageUrl() {
        String imageUrl = "";
        NativeAd.Image image = nativeAd.getAdCoverImage();
        if (image != null) {
            imageUrl = image.getUrl();
        }
        return imageUrl;
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    protected void fillContent(AcbNativeAdContainerView parentView) {
        super.fillContent(parentView);


        // The AdChoices slot is optional; when present its old children are cleared first so a
        // reused container never shows two AdChoices views.
        ViewGroup adChoiceView = parentView.getAdChoiceView();

        if (null != adChoiceView) {
            adChoiceView.removeAllViews();
            adChoiceView.setVisibility(View.VISIBLE);
            AdChoicesView adChoicesView = new AdChoicesView(parentView.getContext(), nativeAd, true);
            adChoiceView.addView(adChoicesView);
        }
    }

    @Override
    public void unregister() {
        // Stops the SDK tracking the views given to onRegister; doRelease goes further and
        // destroys the SDK ad.
        nativeAd.unregisterView();
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        nativeAd.destroy();
    }

    @Override
    protected void onRegister(View containerView, List<View> explicitClickableViewList) {
        // A non-empty list limits clicks to those views, otherwise the whole container is
        // clickable. The time is taken afterwards so register-to-impression and register-to-click
        // delays start here.
        if (explicitClickableViewList != null && explicitClickableViewList.size() != 0) {
            nativeAd.registerViewForInteraction(containerView, explicitClickableViewList);
        } else {
            nativeAd.registerViewForInteraction(containerView);
        }
        registerTime = System.currentTimeMillis();
    }

    @Override
    public List<String> getDefaultClickableElements() {
        List<String> result = new ArrayList<>();
        result.add("image");
        result.add("icon");
        result.add("title");
        result.add("body");
        result.add("subtitle");
        result.add("callToAction");
        return result;
    }

    @Override
    public boolean needShowFullAd(AcbNativeAdContainerView containerView) {
        View callActionView = containerView.getAdActionView();
        AcbNativeAdIconView iconView = containerView.getAdIconView();
        ViewGroup choiceView = containerView.getAdChoiceView();
        View cornerView = containerView.getAdCornerView();
        View titleView = containerView.getAdTitleView();
        AcbNativeAdPrimaryView primaryView = containerView.getAdPrimaryView();
        // True as soon as a required view is missing: corner, title, AdChoices or call-to-action,
        // or both icon and primary view; an icon alone without a primary view still passes.
        if (cornerView == null || titleView == null || (iconView == null && primaryView == null) || choiceView == null || callActionView == null) {
            return true;
        }
        return false;
    }

    @Override
    protected void handleAdMediaDisplay(Context cxt, AcbNativeAdPrimaryView primaryView) {
        if (primaryViewType.equals("MEDIAVIEW")) {
            // One MediaView is reused across fills. An Android view can have only one parent, so
            // the old parent is emptied before fillCustomView adds it again; this also removes
            // that parent's other children.
            if (mediaView == null) {
                mediaView = new MediaView(cxt);
            }
            ViewParent viewParent = mediaView.getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeAllViews();
            }
            mediaView.setNativeAd(nativeAd);
            primaryView.fillCustomView(mediaView);
        } else if (primaryViewType.equals("IMAGEVIEW")) {
            super.handleAdMediaDisplay(cxt, primaryView);
        }
    }

    @Override
    public void loadResource(int flag, boolean isCache, LoadResourceListener listener) {
        // In MEDIAVIEW mode the MediaView loads its own media, so the image bit is cleared and
        // only the other requested resource types load; in IMAGEVIEW mode the flag passes
        // unchanged.
        super.loadResource(primaryViewType.equals("MEDIAVIEW") ? flag & (~LOAD_RESOURCE_TYPE_IMAGE) : flag, isCache, listener);
    }

    @Override
    public void addAdArrow(AcbNativeAdContainerView containerView) {
        // A container with an arrow slot gets the library's arrow drawable at its natural size;
        // otherwise the base class handles the arrow.
        ViewGroup arrowView = containerView.getAdArrowView();
        if (arrowView != null) {
            arrowView.removeAllViews();
            arrowView.setVisibility(View.VISIBLE);
            ImageView arrowImage = new ImageView(containerView.getContext());
            arrowImage.setImageResource(R.drawable.lib_native_fullad_arrow);
            arrowView.addView(arrowImage, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            super.addAdArrow(containerView);
        }
    }
}
