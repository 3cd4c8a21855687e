package net.vallara.ads.expressad;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.expressad.animation.SwitchAnimationStyle;
import net.vallara.ads.expressad.nativead.NativeExpressAd;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.PlacementLoader;

/**
 * Shows the express ads of one placement, one at a time: prepareAd gets the next ad ready, and
 * switchAd brings it in with the placement's "switchAnimationStyle" in place of the ad shown so
 * far, which is then released. Listeners are called on the thread that called prepareAd/switchAd.
 */
public class AcbExpressAdView extends FrameLayout {

    public interface AcbExpressAdViewListener {
        void onAdShown(AcbExpressAdView view);

        void onAdClicked(AcbExpressAdView view);
    }

    public interface PrepareAdListener {
        void onAdReady(AcbExpressAdView view);

        void onPrepareAdFailed(AcbExpressAdView view);
    }

    private final String placementName;
    private AcbExpressAdViewListener listener;
    private ExpressAdLoader loader;
    private AcbExpressAd preparedAd;
    private AcbExpressAd shownAd;
    private View shownView;

    public AcbExpressAdView(Context context, String placementName) {
        super(context);
        this.placementName = placementName;
    }

    public void setExpressAdViewListener(AcbExpressAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Takes an ad from the placement's pool or loads one. A prepared ad still valid is reported
     * ready again; a prepare still running is replaced.
     */
    public void prepareAd(final PrepareAdListener prepareListener) {
        if (loader != null) {
            loader.cancel();
        }
        if (isPreparedAdReady()) {
            prepareListener.onAdReady(this);
            return;
        }
        releasePreparedAd();
        loader = new ExpressAdLoader(placementName);
        loader.load(new PlacementLoader.LoadListener() {
            @Override
            public void onAdsLoaded(PlacementLoader request, List<AcbAd> ads) {
                List<AcbExpressAd> expressAds = AcbExpressAdManager.toExpressAds(ads);
                if (!expressAds.isEmpty()) {
                    preparedAd = expressAds.get(0);
                    prepareListener.onAdReady(AcbExpressAdView.this);
                }
            }

            @Override
            public void onLoadFailed(PlacementLoader request, AcbError error) {
                loader = null;
                if (error != null) {
                    AcbLog.d("AcbExpressAdView", placementName + " prepare failed: " + error);
                    prepareListener.onPrepareAdFailed(AcbExpressAdView.this);
                }
            }
        });
    }

    public boolean isPreparedAdReady() {
        return preparedAd != null && !preparedAd.isExpired();
    }

    /**
     * Shows the prepared ad; without one ready nothing changes.
     */
    public void switchAd() {
        if (!isPreparedAdReady()) {
            AcbLog.d("AcbExpressAdView", placementName + " has no prepared ad to switch to");
            return;
        }
        final AcbExpressAd ad = preparedAd;
        preparedAd = null;
        final View view = ad.getExpressAdView(getContext());
        if (view == null) {
            ad.release();
            return;
        }
        ad.setExpressAdListener(new AcbExpressAd.AcbExpressAdListener() {
            @Override
            public void onAdClicked(AcbExpressAd clicked) {
                if (listener != null) {
                    listener.onAdClicked(AcbExpressAdView.this);
                }
            }
        });
        final AcbExpressAd lastAd = shownAd;
        final View lastView = shownView;
        shownAd = ad;
        shownView = view;
        addView(view);
        if (getParent() == null && getContext() instanceof Activity) {
            // A view made for an activity without a place in its layout (as Unity makes it) goes
            // over the activity's content, at the bottom.
            ((Activity) getContext()).addContentView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        SwitchAnimationStyle style = SwitchAnimationStyle.from(AdConfig.getMap("expressAds", placementName).get("switchAnimationStyle"));
        style.startSwitchAdAnimation(this, lastView, view, new Runnable() {
            @Override
            public void run() {
                if (lastView != null) {
                    removeView(lastView);
                    lastAd.release();
                }
                if (ad instanceof NativeExpressAd) {
                    ((NativeExpressAd) ad).startFlashBubble();
                }
                if (listener != null) {
                    listener.onAdShown(AcbExpressAdView.this);
                }
            }
        });
    }

    /**
     * Stops preparing, releases the prepared and the shown ad, and leaves the screen.
     */
    public void destroy() {
        listener = null;
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        releasePreparedAd();
        if (shownAd != null) {
            shownAd.release();
            shownAd = null;
        }
        shownView = null;
        removeAllViews();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private void releasePreparedAd() {
        if (preparedAd != null) {
            preparedAd.release();
            preparedAd = null;
        }
    }

    /**
     * One prepare request: a single ad of the placement.
     */
    private static class ExpressAdLoader extends PlacementLoader {
        ExpressAdLoader(String placement) {
            super(placement);
        }

        @Override
        protected AdLoader getLoader() {
            if (loader == null) {
                loader = AcbExpressAdManager.getInstance().getLoader(context, placement);
            }
            return loader;
        }

        void load(LoadListener listener) {
            load(1, listener);
        }
    }
}
