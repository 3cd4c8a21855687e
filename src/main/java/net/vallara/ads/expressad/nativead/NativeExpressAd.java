/*
 * Wraps an AcbNativeAd as an express ad and builds the view that shows it. The container is built
 * once and cached, either from the placement's theme through ThemeManager, falling back to the
 * bundled default layout, or from a caller-supplied AcbContentLayout. A ViewHolder names the ad's
 * sub-views, and fillContainerView registers them with the container before filling in the ad.
 * Clicks on the native ad are reported as express-ad clicks, and when the call-to-action view is a
 * FlashBubbleTextView, startFlashBubble replays its animation on a Handler until the configured
 * count is reached or the ad is released.
 */
package net.vallara.ads.expressad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbExpressVendorConfig;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.json2view.AcbDynamicViewId;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.ads.expressad.download.ThemeManager;

public class NativeExpressAd extends AcbExpressAd {
    private final AcbNativeAd nativeAd;
    private AcbNativeAdContainerView containerView;
    private Bitmap.Config bitmapConfig;
    /**
     * Target image sizes in pixels; 0 means unset, and a pair is applied only when both its width
     * and height are positive.
     */
    private int iconHeight = 0;
    private int iconWidth = 0;
    private int primaryHeight = 0;
    private int primaryWidth = 0;
    /**
     * Set by fillContainerView only when the action view is a FlashBubbleTextView; while it is
     * null, startFlashBubble does nothing.
     */
    private FlashBubbleTextView bubbleTextView;
    private Handler handler;
    private Runnable animationRunnable;
    /**
     * Counts finished bubble animations, the first included; it is never reset, so a second
     * startFlashBubble call continues the count.
     */
    private int animationCount;
    /**
     * Set by doRelease, after which startFlashBubble does nothing.
     */
    private boolean released;

    public NativeExpressAd(AcbNativeAd nativeAd) {
        super(nativeAd.getVendorConfig());
        this.nativeAd = nativeAd;
        this.nativeAd.setNativeClickListener(new AcbNativeAd.AcbNativeClickListener() {
            @Override
            public void onAdClick(AcbAd ad) {
                onExpressAdClicked();
            }
        });
    }

    /**
     * Returns null when neither the theme nor the default layout yields a usable content view.
     */
    private AcbNativeAdContainerView createContainerView(Context context, String defaultThemePath, AcbNativeAd ad) {
        AcbNativeAdContainerView containerView = new AcbNativeAdContainerView(context);
        View contentView = null;
        String placementName = getVendorConfig().getPlacementName();
        // Without a placement name the theme lookup is skipped and the default layout is used.
        if (!TextUtils.isEmpty(placementName)) {
            long timeNow = System.currentTimeMillis();
            contentView = ThemeManager.getInstance().createThemeView(context, placementName, defaultThemePath, containerView, NativeExpressAd.ViewHolder.class);
            if (AcbLog.isEnabled()) {
                long cost = System.currentTimeMillis() - timeNow;
                AcbLog.d(getClass().getName(), "getNativeAdThemeView cost time : " + cost + "ms");
            }
        }
        ViewHolder viewHolder;
        if (contentView == null) {
            AcbLog.d(getClass().getName(), "getNativeAdThemeView null, try default view");
            // The default layout fills only the icon, title, subtitle, action, primary and choice
            // slots; body and description stay null.
            contentView = LayoutInflater.from(context).inflate(R.layout.acb_expressad_native_layout, containerView, false);
            if (contentView != null) {
                viewHolder = new ViewHolder();

                viewHolder.iconView = contentView.findViewById(R.id.ad_icon);
                viewHolder.titleView = contentView.findViewById(R.id.ad_title);
                viewHolder.subtitleView = contentView.findViewById(R.id.ad_subtitle);
                viewHolder.actionView = contentView.findViewById(R.id.ad_call_to_action);
                viewHolder.primaryView = contentView.findViewById(R.id.ad_cover_img);
                viewHolder.choiceView = contentView.findViewById(R.id.ad_conner);
                contentView.setTag(viewHolder);
            }
        }
        if (contentView == null) {
            containerView = null;
        } else {
            // A theme view is accepted only if inflation left a ViewHolder as its tag; the default
            // layout gets one built above.
            viewHolder = (ViewHolder) contentView.getTag();
            if (viewHolder == null) {
                AcbLog.d(getClass().getName(), "viewHolder == null");
                containerView = null;
            } else {
                fillContainerView(containerView, contentView, viewHolder, ad);
            }
        }
        return containerView;
    }

    private void fillContainerView(AcbNativeAdContainerView containerView, View contentView, ViewHolder viewHolder, AcbNativeAd ad) {
        // Width is always MATCH_PARENT. Height is MATCH_PARENT only when the content view asks for
        // it, otherwise WRAP_CONTENT, including when the content view has no layout params.
        if (contentView.getLayoutParams() != null && contentView.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
            containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        containerView.addContentView(contentView);
        View titleView = viewHolder.titleView;
        if (titleView != null && titleView instanceof TextView) {
            containerView.setAdTitleView((TextView) titleView);
        }
        // A description view, set only by getContainerViewFromLayout, replaces both the body and
        // subtitle slots: a blank subtitle such as "  ", which trims to empty, makes it show the
        // body text, and any other subtitle makes it show the subtitle.
        View descriptionView = viewHolder.descriptionView;
        if (descriptionView != null && descriptionView instanceof TextView) {
            if (TextUtils.isEmpty(ad.getSubtitle()) || TextUtils.isEmpty(ad.getSubtitle().trim())) {
                containerView.setAdBodyView((TextView) descriptionView);
            } else {
                containerView.setAdSubTitleView((TextView) descriptionView);
            }
        } else {
            View bodyView = viewHolder.bodyView;
            if (bodyView != null && bodyView instanceof TextView) {
                containerView.setAdBodyView((TextView) bodyView);
            }

            // Same rule for the subtitle slot, so with a blank subtitle both bodyView and
            // subtitleView are passed to setAdBodyView.
            View subtitleView = viewHolder.subtitleView;
            if (subtitleView != null && subtitleView instanceof TextView) {
                if (TextUtils.isEmpty(ad.getSubtitle()) || TextUtils.isEmpty(ad.getSubtitle().trim())) {
                    containerView.setAdBodyView((TextView) subtitleView);
                } else {
                    containerView.setAdSubTitleView((TextView) subtitleView);
                }
            }
        }

        View actionView = viewHolder.actionView;
        if (actionView != null) {
            containerView.setAdActionView(actionView);
        }
        View choiceView = viewHolder.choiceView;
        if (choiceView != null && choiceView instanceof ViewGroup) {
            containerView.setAdChoiceView((ViewGroup) choiceView);
        }

        View iconView = viewHolder.iconView;
        // With no icon URL the icon view is hidden and not registered with the container.
        if (TextUtils.isEmpty(ad.getIconUrl())) {
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
        } else {
            // Sizes and bitmap config are read only here, so they must be set before the container
            // is built.
            if (iconView != null && iconView instanceof AcbNativeAdIconView) {
                if (iconHeight > 0 && iconWidth > 0) {
                    ((AcbNativeAdIconView) iconView).setTargetSizePX(iconWidth, iconHeight);
                }
                if (bitmapConfig != null) {
                    ((AcbNativeAdIconView) iconView).setBitmapConfig(bitmapConfig);
                }
                containerView.setAdIconView((AcbNativeAdIconView) iconView);
            }
        }

        View primaryView = viewHolder.primaryView;
        if (primaryView != null && primaryView instanceof AcbNativeAdPrimaryView) {
            if (primaryWidth > 0 && primaryHeight > 0) {
                ((AcbNativeAdPrimaryView) primaryView).setTargetSizePX(primaryWidth, primaryHeight);
            }
            if (bitmapConfig != null) {
                ((AcbNativeAdPrimaryView) primaryView).setBitmapConfig(bitmapConfig);
            }
            containerView.setAdPrimaryView((AcbNativeAdPrimaryView) primaryView);
        }
        // Read back from the container after registration rather than from the holder.
        if (containerView.getAdActionView() != null && containerView.getAdActionView() instanceof FlashBubbleTextView) {
            bubbleTextView = (FlashBubbleTextView) containerView.getAdActionView();
        }
        // Called last, after every view is registered.
        containerView.fillNativeAd(ad);
    }

    /**
     * @param context          Activity Context
     * @param defaultThemePath 默认主题在assets目录中的路径
     * @return ContainerView
     */
    public View getContainerView(Context context, String defaultThemePath) {
        // Once built, the same view is returned whatever context or defaultThemePath is passed
        // later. A failed build leaves the cache empty, so the next call tries again.
        if (containerView == null) {
            if (nativeAd == null) {
                AcbLog.d(getClass().getName(), "nativeAd is null");
                return null;
            }
            containerView = createContainerView(context, defaultThemePath, nativeAd);
            if (containerView == null) {
                AcbLog.d(getClass().getName(), "createContainerView return null");
                return null;
            }
        }
        return containerView;
    }

    /**
     * Shares the cache with getContainerView, so whichever builds first decides the view, and
     * later calls of either return it. Ids absent from the layout give null from findViewById, and
     * fillContainerView skips them; subtitle and body stay null, so only the description view
     * shows subtitle or body text.
     */
    public View getContainerViewFromLayout(Context context, AcbContentLayout contentLayout) {
        if (containerView == null) {
            if (nativeAd == null) {
                AcbLog.d(getClass().getName(), "nativeAd is null");
                return null;
            }
            AcbNativeAdContainerView newContainerView = new AcbNativeAdContainerView(context);
            View contentView = LayoutInflater.from(context).inflate(contentLayout.getLayoutId(), newContainerView, false);
            if (contentView == null) {
                AcbLog.d(getClass().getName(), "create contentView fail");
                return null;
            }
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.actionView = contentView.findViewById(contentLayout.getActionId());
            viewHolder.descriptionView = contentView.findViewById(contentLayout.getDescriptionId());
            viewHolder.iconView = contentView.findViewById(contentLayout.getIconId());
            viewHolder.primaryView = contentView.findViewById(contentLayout.getPrimaryId());
            viewHolder.titleView = contentView.findViewById(contentLayout.getTitleId());
            viewHolder.choiceView = contentView.findViewById(contentLayout.getChoiceId());
            fillContainerView(newContainerView, contentView, viewHolder, nativeAd);
            containerView = newContainerView;
        }
        return containerView;
    }

    /**
     * 声明icon和primary图片的目标尺寸.
     */
    public void setTargetSizes(int iconWidth, int iconHeight, int primaryWidth, int primaryHeight) {
        // fillContainerView reads these only while building, so calls made after the container
        // exists do not change it.
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.primaryWidth = primaryWidth;
        this.primaryHeight = primaryHeight;
    }

    public void setBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public void startFlashBubble() {
        // Needs a built container holding a FlashBubbleTextView, and a vendor config that is an
        // AcbExpressVendorConfig, as the cast assumes.
        if (!released && bubbleTextView != null) {
            final AcbExpressVendorConfig.FlashBubbleConfig flashBubbleConfig = ((AcbExpressVendorConfig) getVendorConfig()).getFlashBubbleConfig();
            if (!flashBubbleConfig.isEnable()) {
                return;
            }
            bubbleTextView.setNeedBubble(flashBubbleConfig.getNeedBubble());
            bubbleTextView.startAnimation();
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread.
            handler = new Handler();
            animationRunnable = new Runnable() {
                @Override
                public void run() {
                    bubbleTextView.startAnimation();
                }
            };
            bubbleTextView.setAnimationStateListener(new FlashBubbleTextView.AnimationStateListener() {
                @Override
                public void onAnimationEnd() {
                    // A negative count repeats without end. For a count of 3, the first end makes
                    // animationCount 1 and schedules a replay, the second makes 2 and schedules
                    // another, and the third makes 3 and stops, so it plays three times in all; a
                    // count of 0 or 1 plays it once.
                    if (flashBubbleConfig.getAnimationCount() < 0 || ++animationCount < flashBubbleConfig.getAnimationCount()) {
                        if (handler != null) {
                            handler.postDelayed(animationRunnable, flashBubbleConfig.getAnimationInterval());
                        }
                    }

                }
            });
        }

    }

    @Override
    protected void doRelease() {
        super.doRelease();
        released = true;
        if (handler != null) {
            // Removes a queued replay, and clearing handler keeps an animation still running from
            // scheduling another when it ends.
            handler.removeCallbacks(animationRunnable);
            handler = null;
        }
    }

    @Override
    public View getExpressAdView(Context context) {
        // An empty defaultThemePath means no assets fallback, since getAssetsThemeView returns null
        // for an empty path.
        return getContainerView(context, "");
    }

    @Override
    public void release() {
        // The wrapped native ad is released before the base class release runs.
        if (nativeAd != null) {
            nativeAd.release();
        }
        super.release();
    }

    /**
     * Its class is passed to ThemeManager.createThemeView as the holder type for theme views;
     * descriptionView carries no AcbDynamicViewId and is set only by getContainerViewFromLayout.
     */
    public static class ViewHolder {

        @AcbDynamicViewId(id = "title")
        public View titleView;

        @AcbDynamicViewId(id = "subtitle")
        public View subtitleView;

        public View descriptionView;

        @AcbDynamicViewId(id = "body")
        public View bodyView;

        @AcbDynamicViewId(id = "action")
        public View actionView;

        @AcbDynamicViewId(id = "choice")
        public View choiceView;

        @AcbDynamicViewId(id = "icon")
        public View iconView;

        @AcbDynamicViewId(id = "primary")
        public View primaryView;
    }
}
