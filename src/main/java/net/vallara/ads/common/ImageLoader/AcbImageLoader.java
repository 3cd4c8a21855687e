package net.vallara.ads.common.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import net.vallara.ads.base.FileConnectionQueue;
import net.vallara.ads.common.FileConnection.AcbFileConnection;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Loads an image URL into an ImageView for the native ad views. The image comes from the disk
 * cache file (AcbFileUtils.getDiskCachePath), downloaded there first when missing; it is decoded
 * on the AcbImageCache loader thread, where the memory cache is tried first, and set on the main
 * thread unless the view was given another URL meanwhile.
 */
public class AcbImageLoader {
    private static final String TAG = "AcbImageLoader";
    // The URL each view waits for; touched on the main thread only.
    private static final Map<ImageView, String> requests = new WeakHashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Call on the main thread. The view is cleared first; an empty URL leaves it empty. The image
     * is subsampled by powers of 2 while it stays at least width x height (0 or less: full size);
     * a null config keeps the decoder's default.
     */
    public static void loadImage(Context context, final String url, final ImageView imageView,
                                 final int width, final int height, final Bitmap.Config config) {
        imageView.setImageDrawable(null);
        requests.put(imageView, url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String path = AcbFileUtils.getDiskCachePath(context, url);
        if (TextUtils.isEmpty(path)) {
            AcbLog.w(TAG, "no disk cache for " + url);
            return;
        }
        AcbFileConnection connection = AcbFileConnection.getDownloadToCacheConnection(context, url,
                new AcbFileConnection.AcbFileConnectionListener() {
                    @Override
                    public void onConnectionSuccess() {
                        decode(url, path, imageView, width, height, config);
                    }

                    @Override
                    public void onConnectionFailed(AcbError error) {
                        AcbLog.w(TAG, "download failed " + url + ": " + error);
                    }
                });
        // No connection means the file is already in the disk cache.
        if (connection == null) {
            decode(url, path, imageView, width, height, config);
            return;
        }
        FileConnectionQueue.getInstance().addTask(connection);
    }

    private static void decode(final String url, final String path, final ImageView imageView,
                               final int width, final int height, final Bitmap.Config config) {
        AcbImageCache.handler.post(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int sampleSize = 1;
                while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width
                        && options.outHeight / (sampleSize * 2) >= height) {
                    sampleSize *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                if (config != null) {
                    options.inPreferredConfig = config;
                }
                Bitmap cached = AcbImageCache.getBitmap(path, options);
                if (cached == null) {
                    cached = BitmapFactory.decodeFile(path, options);
                    AcbImageCache.putBitmap(path, cached, options);
                }
                final Bitmap bitmap = cached;
                if (bitmap == null) {
                    AcbLog.w(TAG, "cannot decode " + url);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.equals(url, requests.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
