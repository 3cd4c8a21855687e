package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.vallara.ads.common.ImageLoader.AcbImageLoader;

/**
 * The slot for a native ad's large image: either an ImageView filled from the image URL at the
 * target size and bitmap config set on this view, or a vendor's own view (a MediaView).
 */
public class AcbNativeAdPrimaryView extends FrameLayout {
    private final ImageView normalImageView;
    private int targetWidth;
    private int targetHeight;
    private Bitmap.Config bitmapConfig;

    public AcbNativeAdPrimaryView(Context context) {
        this(context, null);
    }

    public AcbNativeAdPrimaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalImageView = new ImageView(context);
        addView(normalImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTargetSizePX(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public void setBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public ImageView getNormalImageView() {
        return normalImageView;
    }

    /**
     * Shows the image in the ImageView, putting it back if the children were removed.
     */
    public void fillNormalImageView(Context context, String url) {
        if (normalImageView.getParent() == null) {
            addView(normalImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        AcbImageLoader.loadImage(context, url, normalImageView, targetWidth, targetHeight, bitmapConfig);
    }

    /**
     * Replaces the children with the given view, which must have no parent.
     */
    public void fillCustomView(View view) {
        removeAllViews();
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
