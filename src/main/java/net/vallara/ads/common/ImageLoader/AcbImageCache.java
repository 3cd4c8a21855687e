/*
 * In-memory LRU cache of decoded bitmaps, keyed by path plus decode options and sized in
 * kilobytes, together with a shared background loader thread. The static initializer starts that
 * thread and sizes the cache at 2% of the maximum heap. The get, put and clear methods lock on
 * memoryCache. If init never receives a positive size, memoryCache stays null and every lookup
 * returns null.
 */
package net.vallara.ads.common.ImageLoader;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

public class AcbImageCache {

    /*
     IMPORTANT NOTE: We use memoryCache as a synchronization lock.
     */
    private static LruCache<String, Bitmap> memoryCache = null;

    /**
     * Counts each entry in kilobytes so that the entry sizes match the kilobyte budget passed to
     * init.
     */
    private static class ImageLruCache extends LruCache<String, Bitmap>{
        public ImageLruCache(int maxSize) {
            super(maxSize);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        private int getBitmapSize(Bitmap bitmap){
            int result = 0;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
                result = bitmap.getByteCount();
            } else {
                // Before API 12 the size is rows times row stride, for example 100 rows of 400
                // bytes giving 40000.
                result = bitmap.getRowBytes() * bitmap.getHeight();
            }
            return result;
        }

        protected int getEntrySize(String key, Bitmap value) {
            int size = getBitmapSize(value) / 1024;
            // Bitmaps under 1024 bytes would round to 0; counting them as 1 makes every entry take
            // room in the budget.
            if(size == 0) {
                size = 1;
            }
            return size;
        }

        /**
         * entryRemoved routes through here to the base implementation, so subclasses of this class
         * can react to removal.
         */
        protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            onEntryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected int sizeOf(String k, Bitmap v) {
            return getEntrySize(k, v);
        }
    }

    /**
     * Posts to this handler run on loaderThread, because it is bound to that thread's Looper after
     * start.
     */
    static Handler handler;
    private static HandlerThread loaderThread = new HandlerThread("AcbImageLoader Thread");

    static{
        loaderThread.start();
        handler = new Handler(loaderThread.getLooper());
        // 2% of max heap, in KB: a 268435456-byte heap gives 262144 KB, times 2 over 100 is 5242.
        int max = Math.round(Runtime.getRuntime().maxMemory() / 1024 * 2 / 100);
        init(max);
    }

    /**
     * Returns null for a null cache, an empty path or a miss.
     */
    static Bitmap getBitmap(final String path, BitmapFactory.Options options){
        Bitmap result = null;
        if(memoryCache != null && !TextUtils.isEmpty(path)) {
            synchronized (memoryCache) {
                result = memoryCache.get(buildCacheKey(path, options));
                if(result == null) {
                    return null;
                }
            }
            // Creating a Handler fails on threads without a Looper; those callers get no cached bitmap
            try {
                new Handler();
            } catch (Exception e){
                result = null;
            }
        }
        return result;
    }

    static void putBitmap(String path, Bitmap image, BitmapFactory.Options options) {
        if (image != null && memoryCache != null && !TextUtils.isEmpty(path)) {
            synchronized (memoryCache) {
                memoryCache.put(buildCacheKey(path, options), image);
            }
        }
    }

    static void removeBitmap(String path, BitmapFactory.Options options) {
        if(memoryCache != null && !TextUtils.isEmpty(path)) {
            memoryCache.remove(buildCacheKey(path, options));
        }
    }

    /**
     * Reads without the Looper check, so it returns a cached bitmap on any thread.
     */
    static Bitmap peekBitmap(String path, BitmapFactory.Options options) {
        Bitmap result = null;

        if (memoryCache != null && !TextUtils.isEmpty(path)) {
            result = memoryCache.get(buildCacheKey(path, options));
        }

        return result;
    }

    public static void clear(){
        if(memoryCache != null){
            synchronized (memoryCache) {
                memoryCache.evictAll();
            }
        }
    }

    /**
     * Null options use the bare path; otherwise each decode flag and density is appended, so one
     * path decoded two ways is cached under two keys.
     */
    private static String buildCacheKey(String path, BitmapFactory.Options options){
        String result = path;

        if(options != null){
            StringBuilder sb = new StringBuilder(path);
            sb.append("_")
                    .append(options.inPurgeable ? "T" : "F")
                    .append(options.inDensity)
                    .append(options.inDither ? "T" : "F")
                    .append(options.inSampleSize)
                    .append(options.inInputShareable ? "T" : "F")
                    .append(options.inPreferredConfig != null ? options.inPreferredConfig.ordinal() : 0)
                    .append(options.inScaled ? "T" : "F")
                    .append(options.inScreenDensity)
                    .append("_")
                    .append(options.inTargetDensity);
            result = sb.toString();
        }

        return result;
    }

    /**
     * Only the first call with a positive size creates the cache; since the static initializer
     * already calls it, later calls have no effect once a cache exists.
     */
    public static void init(int size)
    {
        if(memoryCache == null && size > 0) {
            memoryCache = new ImageLruCache(size);
        }
    }
}
