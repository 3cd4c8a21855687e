/*
 * Wraps a caller-supplied content view for a native ad, records the ad's sub-views handed in
 * through the setters, and binds an ad to them in fillNativeAd. The setters and addContentView
 * only store references. fillNativeAd detaches the content view and unregisters any earlier ad. It
 * then picks the clickable views from the vendor's special config or the ad's defaults, clears the
 * container, and optionally adds the corner image. Last it registers the ad and adds the view the
 * ad returns for the content. Set the content and sub-views before filling, because the clickable
 * list is built from these fields at that moment.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbPolicyConfig;
import net.vallara.ads.base.AdEventTracker;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

/**
 * 承载原生广告视图的容器View：包裹开发者提供的内容视图，并根据配置绑定可点击的子视图和AdCorner
 */
public class AcbNativeAdContainerView extends FrameLayout {

    /**
     * The ad currently bound; each fill replaces it, and any previous ad is unregistered first.
     */
    protected AcbNativeAd nativeAd;
    /**
     * Rebuilt on every fill from the chosen element keys, holding only sub-views that were set
     * (non-null).
     */
    protected List<View> clickableViews;
    /**
     * The caller's layout; its layout params set the width and height of the view added at the end
     * of fillNativeAd.
     */
    protected View contentView;
    // primary views
    protected AcbNativeAdPrimaryView primaryView;
    // secondary views
    protected View titleView;
    protected View subTitleView;
    protected View bodyView;
    protected View actionView;

    // icon view
    protected AcbNativeAdIconView iconView;

    /**
     * Created lazily once and reused on later fills; it is re-added after removeAllViews each time
     * the corner is shown.
     */
    protected ImageView cornerView;
    protected ViewGroup choiceView;
    protected ViewGroup arrowView;
    // Adcorner switch
    private boolean adCornerEnabled = true;
    // adchecker switch
    private boolean releaseCheckEnabled = true;


    public AcbNativeAdContainerView(Context context) {
        super(context);
    }

    /**
     * Adds the corner image at the top-left of this FrameLayout at wrap-content size. It runs only
     * after removeAllViews in fillNativeAd, which detaches the image from an earlier fill, so
     * addView does not meet a view that still has a parent.
     */
    private void addCornerView() {
        if (cornerView == null) {
            this.cornerView = new ImageView(getContext());
            this.cornerView.setImageResource(R.drawable.lib_adcorner_lefttop);
        }
        this.addView(this.cornerView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The cast holds because addView on this FrameLayout created FrameLayout params; gravity
        // can only be set after that.
        FrameLayout.LayoutParams flp = (LayoutParams) this.cornerView.getLayoutParams();
        flp.gravity = Gravity.LEFT | Gravity.TOP;
        this.cornerView.setLayoutParams(flp);
    }

    /**
     * Only stores the view, which is attached later in fillNativeAd. A view that already has a
     * parent is refused with a log line and the old content is kept; null is accepted and makes
     * the next fill stop early.
     */
    public void addContentView(View view) {
        if (view == null || view.getParent() == null) {
            this.contentView = view;
        } else {
            AcbLog.i("one Container can just one content, and content view shouldn't with parent");
        }
    }

    /**
     * Treats the ad as not shown before, so a missing content view is logged as a show failure.
     */
    public void fillNativeAd(AcbNativeAd nativeAd) {
        fillNativeAd(nativeAd, false);
    }

    /**
     * When isAdViewShownBefore is true, the missing-content failure event is not logged; the flag
     * is also passed on to registerView.
     */
    public void fillNativeAd(AcbNativeAd nativeAd, boolean isAdViewShownBefore) {
        // Only in debug builds, and unless hideAdReleaseCheck was called, filling with an ad that
        // reports itself released throws, with the ad's location throwable as the cause.
        if (AcbLog.isDebugging() && nativeAd.isAdReleased() && releaseCheckEnabled) {
            throw new AssertionError(nativeAd.getVendor().name() + " has released", nativeAd.getLoactionThrowable());
        }

        // With no content there is nothing to wrap, so the container and the previously bound ad
        // are left exactly as they were.
        if (this.contentView == null) {
            AcbLog.i("fill ad need content view");
            if (!isAdViewShownBefore) {
                AdEventTracker.logEvent("SelmeTra_AppShowAd", "show_failed", "appContentView", nativeAd.getVendorConfig(), 1);
            }
            return;
        }

        // 先把内容视图从旧的父视图移除；如果旧的广告已经绑定了，需要先解绑定
        if (this.contentView.getParent() != null && this.contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) (this.contentView.getParent())).removeView(this.contentView);
        }
        // Unregistering the old ad and clearing every click listener in the content tree stops the
        // old ad's handlers from firing on views the new ad reuses.
        if (this.nativeAd != null) {
            this.nativeAd.unregister();
            removeAllClickListeners(this.contentView);
        }
        this.nativeAd = nativeAd;

        // 设置可以点击的View，优先使用SpecialConfig中的
        List<String> clickableElements;
        // A missing or empty "clickableViews" map in the special config falls back to the ad's own
        // default element list.
        if (AcbMapUtils.getMap(this.nativeAd.getVendorConfig().getSpecialConfig(), "clickableViews") == null
                || AcbMapUtils.getMap(this.nativeAd.getVendorConfig().getSpecialConfig(), "clickableViews").size() <= 0) {
            clickableElements = this.nativeAd.getDefaultClickableElements();
        } else {
            clickableElements = new ArrayList<String>();
            // "all" adds seven keys, including "content", which the per-key branch below never
            // adds. The content view itself becomes clickable only through "all" or the ad's
            // defaults.
            if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), false, "clickableViews", "all")) {
                clickableElements.add("image");
                clickableElements.add("icon");
                clickableElements.add("title");
                clickableElements.add("body");
                clickableElements.add("subtitle");
                clickableElements.add("callToAction");
                clickableElements.add("content");
            } else {
                // Each key is read with true as the fallback, so a map holding only {"title":
                // false} yields image, icon, body, subtitle and callToAction.
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", "image")) {
                    clickableElements.add("image");
                }
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", "icon")) {
                    clickableElements.add("icon");
                }
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", "title")) {
                    clickableElements.add("title");
                }
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", "body")) {
                    clickableElements.add("body");
                }
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", "subtitle")) {
                    clickableElements.add("subtitle");
                }
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", "callToAction")) {
                    clickableElements.add("callToAction");
                }
            }

        }
        // 生成准备加入的View列表
        this.clickableViews = new ArrayList<View>();
        // Maps each key to its sub-view in list order; unknown keys and sub-views that were never
        // set are skipped.
        for (String key : clickableElements) {
            if ("content".equals(key)) {
                if (this.contentView != null) {
                    this.clickableViews.add(this.contentView);
                }
            } else if ("image".equals(key)) {
                if (this.primaryView != null) {
                    this.clickableViews.add(this.primaryView);
                }
            } else if ("title".equals(key)) {
                if (this.titleView != null) {
                    this.clickableViews.add(this.titleView);
                }
            } else if ("subtitle".equals(key)) {
                if (this.subTitleView != null) {
                    this.clickableViews.add(this.subTitleView);
                }
            } else if ("body".equals(key)) {
                if (this.bodyView != null) {
                    this.clickableViews.add(this.bodyView);
                }
            } else if ("icon".equals(key)) {
                if (this.iconView != null) {
                    this.clickableViews.add(this.iconView);
                }
            } else if ("callToAction".equals(key)) {
                if (this.actionView != null) {
                    this.clickableViews.add(this.actionView);
                }
            }
        }

        // Clears the previous corner and wrapped content before re-adding; the content view was
        // already detached from its own parent above.
        this.removeAllViews();
        if (adCornerEnabled) {
            // A policy config whose mode is not POLICY decides alone: ALLSHOW adds the corner, and
            // any other mode adds none. With no policy config, or in POLICY mode, the corner
            // appears only when the ad needs to comply with policy.
            if (this.nativeAd.getVendorConfig().getPolicyConfig() != null &&
                    this.nativeAd.getVendorConfig().getPolicyConfig().getAdCornerShowMode() != AcbPolicyConfig.AdCornerShowMode.POLICY){
                if (this.nativeAd.getVendorConfig().getPolicyConfig().getAdCornerShowMode() == AcbPolicyConfig.AdCornerShowMode.ALLSHOW) {
                    this.addCornerView();
                }
            } else if(this.nativeAd.needComplyPolicy()){
                this.addCornerView();
            }
        }
        // Registration happens before getAdContainerView, with this container and the freshly
        // built clickable list.
        this.nativeAd.registerView(this, clickableViews, isAdViewShownBefore);
        ViewGroup.LayoutParams contentLayoutParams = this.contentView.getLayoutParams();
        // Adds whatever view the ad returns for the content view. It is sized by the content's own
        // layout params, or wrap-content in both directions when the content has none.
        this.addView(this.nativeAd.getAdContainerView(this, getContext(), this.contentView),
                contentLayoutParams == null ? LayoutParams.WRAP_CONTENT : contentLayoutParams.width,
                contentLayoutParams == null ? LayoutParams.WRAP_CONTENT : contentLayoutParams.height);
        // The corner was added before the content, so it is brought forward to draw on top.
        if (this.cornerView != null) {
            this.cornerView.bringToFront();
        }
    }

    public View getAdActionView() {
        return actionView;
    }

    public ViewGroup getAdArrowView() {
        return arrowView;
    }

    public View getAdBodyView() {
        return bodyView;
    }

    public ViewGroup getAdChoiceView() {
        return choiceView;
    }

    public View getAdCornerView() {
        return cornerView;
    }

    public AcbNativeAdIconView getAdIconView() {
        return iconView;
    }

    public AcbNativeAdPrimaryView getAdPrimaryView() {
        return primaryView;
    }

    public View getAdSubTitleView() {
        return subTitleView;
    }

    public View getAdTitleView() {
        return titleView;
    }

    public View getContentView() {
        return contentView;
    }

    public void hideAdCorner() {
        adCornerEnabled = false;
    }

    public void hideAdReleaseCheck() {
        releaseCheckEnabled = false;
    }

    /**
     * Depth-first, it clears the click listener and the clickable flag on the view and every
     * descendant; null is ignored.
     */
    public void removeAllClickListeners(View subView) {
        if (subView != null) {
            subView.setOnClickListener(null);
            subView.setClickable(false);
        }
        if (subView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) subView).getChildCount(); i++) {
                removeAllClickListeners(((ViewGroup) subView).getChildAt(i));
            }
        }
    }

    public void setAdActionView(View actionView) {
        this.actionView = actionView;
    }

    public void setAdArrowView(ViewGroup arrowView) {
        this.arrowView = arrowView;
    }

    /**
     * Takes a TextView but stores it in a plain View field, matching the getter's View return
     * type.
     */
    public void setAdBodyView(TextView bodyView) {
        this.bodyView = bodyView;
    }

    /**
     * 设置adchoice的ViewGroup
     *
     * @param adChoiceLayout the containerView of the adchoice
     */
    public void setAdChoiceView(ViewGroup adChoiceLayout) {
        this.choiceView = adChoiceLayout;
    }

    public void setAdIconView(AcbNativeAdIconView iconView) {
        this.iconView = iconView;
    }

    public void setAdPrimaryView(AcbNativeAdPrimaryView primaryView) {
        this.primaryView = primaryView;
    }

    public void setAdSubTitleView(TextView subTitleView) {
        this.subTitleView = subTitleView;
    }

    public void setAdTitleView(TextView titleView) {
        this.titleView = titleView;
    }

}
