package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.vallara.ads.common.ImageLoader.AcbImageLoader;

/**
 * The slot for a native ad's icon: an ImageView filled from the icon URL at the target size and
 * bitmap config set on this view.
 */
public class AcbNativeAdIconView extends FrameLayout {
    private final ImageView imageView;
    private int targetWidth;
    private int targetHeight;
    private Bitmap.Config bitmapConfig;

    public AcbNativeAdIconView(Context context) {
        this(context, null);
    }

    public AcbNativeAdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTargetSizePX(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public void setBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void fillIconImageView(Context context, String url) {
        AcbImageLoader.loadImage(context, url, imageView, targetWidth, targetHeight, bitmapConfig);
    }
}
