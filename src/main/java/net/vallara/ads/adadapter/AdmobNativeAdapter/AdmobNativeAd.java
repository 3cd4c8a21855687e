/*
 * Adapts one AdMob native ad, either a content ad or an app install ad, to the framework's
 * AcbNativeAd. adType, fixed in the constructor, picks which SDK object each text and image getter
 * reads, and each getter returns an empty string when that object is absent. getAdContainerView()
 * wraps the caller's layout in the matching AdMob ad view and binds the title, body, action, icon
 * and primary views to it, limited to the views recorded by onRegister(). primaryViewType decides
 * whether the big image is a plain ImageView or a MediaView, which also changes
 * handleAdMediaDisplay() and loadResource(). doRelease() destroys the SDK ad and drops the view
 * references.
 */
package net.vallara.ads.adadapter.AdmobNativeAdapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.utils.AcbLog;

public class AdmobNativeAd extends AcbNativeAd
{
    private String logTag = "AcbLog.AcbAdmobNativeAd";
    private NativeContentAd contentAd;
    private NativeAppInstallAd appInstallAd;
    private AdType adType;
    /**
     * Holds the views passed to onRegister(); null means no registration has happened, and
     * getAdContainerView() then binds every slot it finds.
     */
    private Set<View> registeredViews;
    private PrimaryViewType primaryViewType;
    /**
     * Created lazily by handleAdMediaDisplay() and reused, then bound as the ad's MediaView when
     * primaryViewType is MediaView.
     */
    private MediaView mediaView;
    private NativeAppInstallAdView appInstallAdView;
    private NativeContentAdView contentAdView;

    enum PrimaryViewType
    {
        ImageView, MediaView;

        static PrimaryViewType defaultType = ImageView;

        /**
         * Matching ignores case: "mediaview" gives MediaView, while null, an empty string or any
         * unknown word such as "video" gives the ImageView default.
         */
        static PrimaryViewType parse(String typeString)
        {
            if (TextUtils.isEmpty(typeString))
            {
                return defaultType;
            }

            String upperTypeString = typeString.toUpperCase(Locale.US);
            if (TextUtils.equals(upperTypeString, "IMAGEVIEW"))
            {
                return ImageView;
            } else if (TextUtils.equals(upperTypeString, "MEDIAVIEW"))
            {
                return MediaView;
            } else
            {
                return defaultType;
            }
        }
    }

    AdmobNativeAd(AcbVendorConfig vendorConfig, NativeContentAd contentAd, NativeAppInstallAd appInstallAd, PrimaryViewType primaryViewType)
    {
        super(vendorConfig);
        // A content ad wins if both are given. With neither, adType stays null, so every getter
        // returns an empty string and getAdContainerView() falls back to the base layout.
        if (contentAd != null)
        {
            adType = AdType.CONTENT;
            this.contentAd = contentAd;
        } else if (appInstallAd != null)
        {
            adType = AdType.APP;
            this.appInstallAd = appInstallAd;
        } else
        {
            AcbLog.w(logTag, "set null ad");
        }

        this.primaryViewType = primaryViewType;
    }

    private String getHeadline()
    {
        // Reads the headline from whichever ad matches adType; a missing ad or a null headline
        // yields an empty string, which getTitle() treats as a reason to read again.
        CharSequence headline = null;
        if (adType == AdType.APP && appInstallAd != null)
        {
            headline = appInstallAd.getHeadline();
        } else if (adType == AdType.CONTENT && contentAd != null)
        {
            headline = contentAd.getHeadline();
        }

        if (headline == null)
        {
            return "";
        } else
        {
            return String.valueOf(headline);
        }
    }

    /**
     * Reports a click to the base class without going through the SDK.
     */
    public void performClick()
    {
        onAdClick();
    }

    @Override
    public void unregister()
    {
    }

    @Override
    protected void doRelease()
    {
        super.doRelease();
        if (appInstallAd != null)
        {
            // When the ad has video and was bound to a view, that view is rebound with no
            // MediaView before the ad is destroyed.
            if (appInstallAd.getVideoController().hasVideoContent() && appInstallAdView != null)
            {
                appInstallAdView.setMediaView(null);
                appInstallAdView.setNativeAd(appInstallAd);
            }
            appInstallAd.destroy();
            appInstallAd = null;
        }
        if (contentAd != null)
        {
            if (contentAd.getVideoController().hasVideoContent() && contentAdView != null)
            {
                contentAdView.setMediaView(null);
                contentAdView.setNativeAd(contentAd);
            }
            contentAd.destroy();
            contentAd = null;
        }
        // The ad views and the registered set are dropped even when no SDK ad was held.
        appInstallAdView = null;
        contentAdView = null;
        if (registeredViews != null)
        {
            registeredViews.clear();
        }
        registeredViews = null;
        mediaView = null;
    }

    @Override
    public View getAdContainerView(AcbNativeAdContainerView containerView, Context context, View view)
    {
        if (appInstallAd != null)
        {
            AcbLog.d(getClass().getName(), "AppInstallAd " + (appInstallAd.getVideoController().hasVideoContent() ? "has Video Content" : "does not have Video Content"));
        } else if (contentAd != null)
        {
            AcbLog.d(getClass().getName(), "ContentAd does not have Video Content");
        }

        // When the base class decides the full ad layout is required, no AdMob ad view is built
        // and the base container is returned.
        if (indeedNeedShowFullAd(containerView))
        {
            return super.getAdContainerView(containerView, context, view);
        }

        if (adType == AdType.APP && appInstallAd != null)
        {
            appInstallAdView = new NativeAppInstallAdView(context);
            // Each slot is bound only if the container supplies that view and it is either among
            // the registered views or nothing has been registered yet.
            if (containerView.getAdTitleView() != null && (registeredViews == null || registeredViews.contains(containerView.getAdTitleView())))
            {
                appInstallAdView.setHeadlineView(containerView.getAdTitleView());
            }
            if (containerView.getAdBodyView() != null && (registeredViews == null || registeredViews.contains(containerView.getAdBodyView())))
            {
                appInstallAdView.setBodyView(containerView.getAdBodyView());
            }
            if (containerView.getAdActionView() != null && (registeredViews == null || registeredViews.contains(containerView.getAdActionView())))
            {
                appInstallAdView.setCallToActionView(containerView.getAdActionView());
            }
            // The install ad binds the icon image as its icon view, while the content ad below
            // binds the same view as its logo.
            if (containerView.getAdIconView() != null && (registeredViews == null || registeredViews.contains(containerView.getAdIconView())))
            {
                if (containerView.getAdIconView().getImageView() != null)
                {
                    appInstallAdView.setIconView(containerView.getAdIconView().getImageView());
                }
            }
            if (containerView.getAdPrimaryView() != null)
            {
                // 下面两种形式的大图展示方式的区别，仅仅在于是使用本地imageview或者mediaview，对于整个view在容器中的布局不产生影响
                if (primaryViewType == PrimaryViewType.ImageView)
                {
                    // In ImageView mode the primary view's image is bound only when the primary
                    // view itself was registered or nothing was registered.
                    if (registeredViews == null || registeredViews.contains(containerView.getAdPrimaryView()))
                    {
                        ImageView imageView = containerView.getAdPrimaryView().getNormalImageView();
                        if (imageView != null)
                        {
                            appInstallAdView.setImageView(imageView);
                        }
                    }
                } else if (primaryViewType == PrimaryViewType.MediaView)
                {
                    // mediaView is non-null only after handleAdMediaDisplay() has run in MediaView
                    // mode, so otherwise no primary media is bound.
                    if (mediaView != null)
                    {
                        appInstallAdView.setMediaView(mediaView);
                    }
                }
            }
            appInstallAdView.setNativeAd(appInstallAd);
            // With no layout params the child wraps in both directions, otherwise its own sizes are
            // kept.
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null)
            {
                width = layoutParams.width;
                height = layoutParams.height;
            }
            // The caller's layout becomes a child of the AdMob view, and that wrapper, not the
            // layout, is what the caller receives.
            appInstallAdView.addView(view, width, height);
            appInstallAdView.setVisibility(View.VISIBLE);
            return appInstallAdView;
        } else if (adType == AdType.CONTENT && contentAd != null)
        {
            // Same binding as the install branch, except that the icon goes to the logo slot; the
            // layout keeps its own width and height, or wraps when it has no layout params.
            contentAdView = new NativeContentAdView(context);
            if (containerView.getAdTitleView() != null && (registeredViews == null || registeredViews.contains(containerView.getAdTitleView())))
            {
                contentAdView.setHeadlineView(containerView.getAdTitleView());
            }
            if (containerView.getAdBodyView() != null && (registeredViews == null || registeredViews.contains(containerView.getAdBodyView())))
            {
                contentAdView.setBodyView(containerView.getAdBodyView());
            }
            if (containerView.getAdActionView() != null && (registeredViews == null || registeredViews.contains(containerView.getAdActionView())))
            {
                contentAdView.setCallToActionView(containerView.getAdActionView());
            }
            if (containerView.getAdIconView() != null && (registeredViews == null || registeredViews.contains(containerView.getAdIconView())))
            {
                if (containerView.getAdIconView().getImageView() != null)
                {
                    contentAdView.setLogoView(containerView.getAdIconView().getImageView());
                }
            }
            if (containerView.getAdPrimaryView() != null)
            {
                // 下面两种形式的大图展示方式的区别，仅仅在于是使用本地imageview或者mediaview，对于整个view在容器中的布局不产生影响
                if (primaryViewType == PrimaryViewType.ImageView)
                {
                    if (registeredViews == null || registeredViews.contains(containerView.getAdPrimaryView()))
                    {
                        ImageView imageView = containerView.getAdPrimaryView().getNormalImageView();
                        if (imageView != null)
                        {
                            contentAdView.setImageView(imageView);
                        }
                    }
                } else if (primaryViewType == PrimaryViewType.MediaView)
                {
                    if (mediaView != null)
                    {
                        contentAdView.setMediaView(mediaView);
                    }
                }
            }
            contentAdView.setNativeAd(contentAd);
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null)
            {
                width = layoutParams.width;
                height = layoutParams.height;
            }
            contentAdView.addView(view, width, height);
            contentAdView.setVisibility(View.VISIBLE);
            return contentAdView;
        } else
        {
            // Reached when no SDK ad is held for adType, for example with a null adType or after
            // doRelease() cleared the ad.
            return super.getAdContainerView(containerView, context, view);
        }
    }

    @Override
    public String getBody()
    {
        CharSequence body = null;
        if (adType == AdType.APP && appInstallAd != null)
        {
            body = appInstallAd.getBody();
        } else if (adType == AdType.CONTENT && contentAd != null)
        {
            body = contentAd.getBody();
        }

        if (body == null)
        {
            return "";
        } else
        {
            return String.valueOf(body);
        }
    }

    @Override
    public String getCallToAction()
    {
        CharSequence callToAction = null;
        if (adType == AdType.APP && appInstallAd != null)
        {
            callToAction = appInstallAd.getCallToAction();
        } else if (adType == AdType.CONTENT && contentAd != null)
        {
            callToAction = contentAd.getCallToAction();
        }

        if (callToAction == null)
        {
            return "";
        } else
        {
            return String.valueOf(callToAction);
        }
    }

    @Override
    public String getIconUrl()
    {
        // Install ads supply an icon and content ads a logo; either one becomes the icon URL.
        NativeAd.Image icon = null;
        if (adType == AdType.APP && appInstallAd != null)
        {
            icon = appInstallAd.getIcon();
        } else if (adType == AdType.CONTENT && contentAd != null)
        {
            icon = contentAd.getLogo();
        }

        if (icon == null)
        {
            return "";
        } else
        {
            // A java.lang.Error raised while reading the Uri is swallowed, and the method returns
            // an empty string.
            try
            {
                Uri uri = icon.getUri();
                if (uri != null)
                {
                    return uri.toString();
                }
            } catch (java.lang.Error error)
            {
            }

            return "";
        }
    }

    @Override
    public String getImageUrl()
    {
        List<NativeAd.Image> adImages = null;
        if (adType == AdType.APP && appInstallAd != null)
        {
            adImages = appInstallAd.getImages();
        } else if (adType == AdType.CONTENT && contentAd != null)
        {
            adImages = contentAd.getImages();
        }

        if (adImages == null || adImages.isEmpty())
        {
            return "";
        } else
        {
            // Returns the first image that is non-null and has a Uri. For a list of [null, image
            // without Uri, image with Uri u] the result is u, and a list with no usable Uri gives
            // an empty string.
            for (NativeAd.Image image : adImages)
            {
                if (image != null)
                {
                    Uri uri = image.getUri();
                    if (uri != null)
                    {
                        return uri.toString();
                    }
                }
            }

            return "";
        }
    }

    @Override
    public String getPackageName()
    {
        return "";
    }

    @Override
    public String getSubtitle()
    {
        return "";
    }

    @Override
    public String getTitle()
    {
        // An empty headline is read once more, and the analytics event records whether that second
        // read produced text; the second value is returned either way.
        String title = getHeadline();
        if (TextUtils.isEmpty(title))
        {
            title = getHeadline();
            if (TextUtils.isEmpty(title))
            {
                AcbAnalytics.logEvent("AcbAd_getAdmobTitleAgain", "result", "failure");
            } else
            {
                AcbAnalytics.logEvent("AcbAd_getAdmobTitleAgain", "result", "success");
            }
        }
        return title;
    }

    @Override
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView primaryView)
    {
        // In MediaView mode one MediaView instance is kept and moved into each primary view it is
        // asked to fill.
        if (primaryViewType == PrimaryViewType.MediaView)
        {
            // Admob 在使用 MediaView 作为 PrimaryView 的展示控件时
            if (mediaView == null)
            {
                mediaView = new MediaView(context);
            }

            // An Android View can have only one parent, so it is detached from any earlier
            // container before fillCustomView adds it again.
            ViewParent parent = mediaView.getParent();
            if (parent != null && parent instanceof ViewGroup)
            {
                ((ViewGroup) parent).removeView(mediaView);
            }
            primaryView.fillCustomView(mediaView);
        } else if (primaryViewType == PrimaryViewType.ImageView)
        {
            // Admob 在使用 ImageView 作为 PrimaryView 的展示控件时，与其他广告源一致
            super.handleAdMediaDisplay(context, primaryView);
        }
    }

    @Override
    public void loadResource(int loadResourcesTypeMask, boolean alsoCacheToDisk, LoadResourceListener listener)
    {
        // For example, a mask holding the image bit and other bits keeps only the other bits; in
        // ImageView mode the mask passes through unchanged.
        if (primaryViewType == PrimaryViewType.MediaView)
        {
            // 屏蔽对大图的缓存，因为Admob使用MediaView作为大图的展示控件，仅需加载小图
            loadResourcesTypeMask = loadResourcesTypeMask & (~LOAD_RESOURCE_TYPE_IMAGE);
        }

        super.loadResource(loadResourcesTypeMask, alsoCacheToDisk, listener);
    }

    @Override
    public boolean needComplyPolicy()
    {
        return true;
    }

    @Override
    public boolean needShowFullAd(AcbNativeAdContainerView containerView)
    {
        // Returns true, meaning the full ad layout is required, when the container lacks a corner
        // view or a choice view, or lacks a view for an asset the ad actually has.
        boolean needShow = false;

        View adTitleView = containerView.getAdTitleView();
        View adDescriptionView = containerView.getAdBodyView();
        View actionTextView = containerView.getAdActionView();
        AcbNativeAdIconView adIconView = containerView.getAdIconView();
        View adCornerView = containerView.getAdCornerView();
        ViewGroup adChoiceView = containerView.getAdChoiceView();

        //根据ContentAdView中的内容判断是否需要展示全屏广告，仅当所有View的内容均不为空的时候才显示非全屏广告
        if (adType == AdType.CONTENT && contentAd != null)
        {
            // For a content ad only the headline and body are checked: a missing title view with a
            // non-null headline, or a missing body view with a non-null body, forces true.
            if (adCornerView == null || adChoiceView == null)
            {
                needShow = true;
            } else if (adTitleView != null || contentAd.getHeadline() == null)
            {
                if (adDescriptionView != null || contentAd.getBody() == null)
                {

                } else
                {
                    needShow = true;
                }
            } else
            {
                needShow = true;
            }
        }
        //根据AppInstallAdView中的内容判断是否需要展示全屏广告，仅当所有View的内容均不为空的时候才显示非全屏广告
        else if (adType == AdType.APP && appInstallAd != null)
        {
            // For an install ad the headline, icon and call to action are checked; for example, a
            // container with no icon view while the ad has an icon returns true.
            if (adCornerView == null || adChoiceView == null)
            {
                needShow = true;
            } else if (adTitleView != null || appInstallAd.getHeadline() == null)
            {
                if (adIconView != null || appInstallAd.getIcon() == null)
                {
                    if (actionTextView != null || appInstallAd.getCallToAction() == null)
                    {
                    } else
                    {
                        needShow = true;
                    }
                } else
                {
                    needShow = true;
                }
            } else
            {
                needShow = true;
            }
        }
        // With adType null or no ad held, neither branch runs and false is returned.
        return needShow;
    }

    @Override
    protected void onRegister(View containerView, List<View> clickableViews)
    {
        // Copies the clickable views into a set; from then on getAdContainerView() binds only
        // slots whose view is in this set, and containerView itself is not added.
        registeredViews = new HashSet<View>(clickableViews);
    }
}
