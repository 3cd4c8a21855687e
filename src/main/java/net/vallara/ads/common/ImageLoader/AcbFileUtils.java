/*
 * Static helpers for the app's file storage: choosing and caching a disk cache folder and a files
 * folder, copying, deleting, reading and writing files, saving bitmaps and extracting zip
 * archives. getDiskCacheFolder picks a folder once and keeps it in diskCacheFolder until
 * resetCacheFolder clears it. getDiskCachePath and getDiskCachePathForVideo place MD5-named files
 * in that folder. clearPhotosBeforeTime and clearVideosBeforeTime later delete them by age,
 * telling the two kinds apart by the "video." prefix. Most methods report failure through a false
 * or null result or a printed stack trace rather than by throwing; only the unzip family throws
 * IOException.
 */
package net.vallara.ads.common.ImageLoader;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.vallara.ads.common.utils.AcbLog;

public class AcbFileUtils {
    public static final String IM_NO_SPACE_LEFT_ON_DEVICE = "IM_NO_SPACE_LEFT_ON_DEVICE";
    /**
     * Set on the first successful getDiskCacheFolder call, always ending with a separator; stays
     * null until then and after resetCacheFolder.
     */
    private static String diskCacheFolder   = null;
    /**
     * Set by getFileFolder and reused only while that folder still exists on disk.
     */
    private static String fileFolder        = null;

    /**
     * Accepts null and prints close failures instead of throwing, so it can sit in finally blocks
     * after streams were already closed explicitly.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the filter to the direct entries of the external cache folder, then of the internal
     * cache folder; subfolders are not entered. If listFiles returns null, for example for a
     * missing folder, the resulting exception ends that folder's pass silently and the other
     * folder is still processed.
     */
    private static void deleteCacheFiles(Context context, FileFilter fileFilter) {
        String filesFolder = AcbFileUtils.getSDCacheFolder(context);
        if (!TextUtils.isEmpty(filesFolder)) {
            try {
                File[] files = new File(filesFolder).listFiles(fileFilter);
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }

            } catch (Exception e) {
            }
        }

        filesFolder = AcbFileUtils.getNativeCacheFolder(context);
        if(!TextUtils.isEmpty(filesFolder)) {
            try {
                File[] files = new File(filesFolder).listFiles(fileFilter);
                for(int i = 0; i<files.length; ++i) {
                    files[i].delete();
                }

            } catch (Exception e) {
                //ignore exception
            }

        }

    }

    /**
     * time is an age in milliseconds, not a timestamp: with 86400000 every non-video file last
     * modified more than a day before the check is deleted.
     */
    public static void clearPhotosBeforeTime(Context context, final long time) {
        AcbFileUtils.deleteCacheFiles(context, new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The current time is read again for each file, so the cutoff moves slightly
                // during a long listing.
                long current = System.currentTimeMillis();
                boolean result = false;
                if (file.isDirectory()) {
                    return false;
                }

                if (file.lastModified() < (current - time)
                        && file.getName().startsWith("video.") == false) {
                    result = true;
                }
                return result;
            }
        });
    }
    /**
     * Counterpart to clearPhotosBeforeTime that deletes only files whose names start with
     * "video.", the names getDiskCachePathForVideo builds.
     */
    public static void clearVideosBeforeTime(Context context, final long time) {
        AcbFileUtils.deleteCacheFiles(context, new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean result = false;
                long current = System.currentTimeMillis();
                if (file.isDirectory()) {
                    return false;
                }

                if (file.lastModified() < (current - time)
                        && file.getName().startsWith("video.")) {
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * Writes the asset to outputPath/filename; outputPath must already exist because it is not
     * created here. Returns true only after the whole copy and both closes succeed; any exception
     * yields false and can leave a partly written file.
     */
    public static boolean copyAssetsFile(Context context, String filename, String outputPath) {
        boolean result = false;
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            if(in != null) {
                File outFile = new File(outputPath + File.separator + filename);
                out = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                int read;
                while((read = in.read(buffer)) != -1){
                    out.write(buffer, 0, read);
                }
                // Closing here and nulling the references lets a close failure reach the catch and
                // keep result false, while finally skips streams that are already closed.
                out.close();
                out = null;
                in.close();
                in = null;
                result = true;
            }
        } catch(Exception e) {
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return result;
    }

    /**
     * Overwrites dst using a 5 KB buffer. Returns nothing, and failures are only printed, so
     * callers cannot tell whether the copy finished.
     */
    public static void copyFile(File src, File dst) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            BufferedInputStream bis = new BufferedInputStream(fis);
            fos = new FileOutputStream(dst);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte buf[] = new byte[5120];

            int len = bis.read(buf);
            while (len != -1) {
                bos.write(buf, 0, len);
                len = bis.read(buf);
            }

            // The buffered streams are flushed and closed before the raw ones; on an exception,
            // finally closes only the raw streams.
            bos.flush();
            bis.close();
            bos.close();
            fos.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }

    public static void copyFile(String src, String dst) {
        AcbFileUtils.copyFile(new File(src), new File(dst));
    }

    /**
     * dst is a file name inside the app's private files area, opened through
     * Context.openFileOutput with the given mode, such as Context.MODE_PRIVATE.
     */
    public static void copyFile(String src, String dst, int mode, Context context) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(new File(src));
            BufferedInputStream bis = new BufferedInputStream(fis);

            fos = context.openFileOutput(dst, mode);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            byte buf[] = new byte[5120];

            int len = bis.read(buf);

            while (len != -1) {
                bos.write(buf, 0, len);
                len = bis.read(buf);
            }

            bos.flush();
            bis.close();
            bos.close();
            fos.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }

    /**
     * Crops the largest centered square, scales it to size by size and saves it as JPEG at quality
     * 70. For a 400x300 source the padding is (400-300)/2 = 50, so the rectangle (50,0,350,300) is
     * copied into a 300x300 bitmap and then scaled. Returns false if the file cannot be decoded.
     */
    public static boolean createCenterSquareBitmap(String srcFile, String dstFile, int size) {
        boolean result = false;
        Bitmap source = BitmapFactory.decodeFile(srcFile);

        if(source != null) {
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            if(sourceWidth <= 0 || sourceHeight <= 0) {
                result = false;
                return result;
            }

            Rect sourceRect;
            if(sourceWidth >= sourceHeight) {
                int boundDeltaWidth = sourceWidth - sourceHeight;
                int boundPadding = boundDeltaWidth / 2;
                sourceRect = new Rect(boundPadding, 0, sourceWidth - boundPadding, sourceHeight);
            } else {
                int boundDeltaHeight = sourceHeight - sourceWidth;
                int boundPadding = boundDeltaHeight / 2;
                sourceRect = new Rect(0, boundPadding, sourceWidth, sourceHeight - boundPadding);
            }

            Paint paint = new Paint();

            int squareSide = Math.min(sourceWidth, sourceHeight);
            Bitmap cropBitmap = Bitmap.createBitmap(squareSide, squareSide, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropBitmap);

            // The cropped region is drawn at the origin of the square bitmap, unscaled.
            Rect targetArea = new Rect(0, 0, sourceRect.width(), sourceRect.height());
            canvas.drawBitmap(source, sourceRect, targetArea, paint);

            // The filter flag smooths the resize; the return value comes from saveBitmap, so a
            // write failure gives false.
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(cropBitmap, size, size, true);

            result = AcbFileUtils.saveBitmap(scaleBitmap, Bitmap.CompressFormat.JPEG, 70, dstFile);
        }

        return result;
    }

    /**
     * Depth-first: nested folders are emptied and removed before the folder itself. The result
     * reflects only the final delete of dir, so it is false when dir was missing or a child could
     * not be removed.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if(files != null) {
                for(int i = 0; i < files.length; i++) {
                    if(files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }

        }
        return (dir.delete());
    }

    /**
     * Removes path itself as well, recursing into subfolders, and does nothing when path does not
     * exist.
     */
    public static void deleteFolderFiles(String path) {
        File file = new File(path);
        if(file == null || !file.exists()) {
            return;
        }

        if(file.isDirectory()) {
            File[] listFiles = file.listFiles();

            for(int i = 0; i < listFiles.length; i++) {
                if(listFiles[i].isFile()) {
                    listFiles[i].delete();
                } else {
                    deleteFolderFiles(listFiles[i].getAbsolutePath());
                }
            }
            file.delete();
        } else {
            file.delete();
        }

    }

    /**
     * External cache is used only when storage is mounted, the folder is writable and more than 10
     * MB is reported free there; otherwise the internal cache is used. With 9 MB free, or -1 when
     * the size is unknown, it falls back to getCacheDir. The choice is cached, and any
     * NullPointerException results in null.
     */
    public static String getDiskCacheFolder(Context context) {
        try {
            if (AcbFileUtils.diskCacheFolder == null) {
                File cacheDir = null;
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    cacheDir = context.getExternalCacheDir();
                }
                if (cacheDir != null) {
                    if (!cacheDir.canWrite()) {
                        cacheDir = null;
                    }
                }
                if (cacheDir == null) {
                    cacheDir = context.getCacheDir();
                    if(cacheDir == null){
                        return null;
                    }
                } else {
                    if(getSDCardAvailMB() < 10) {
                        cacheDir = context.getCacheDir();
                        if(cacheDir == null){
                            return null;
                        }
                    }
                }
                AcbFileUtils.diskCacheFolder = cacheDir.getPath() + File.separator;
            }

            // Recreated on every call, because removeTempFiles and deleteFolderFiles may have
            // deleted the cached folder.
            new File(AcbFileUtils.diskCacheFolder).mkdirs();
            return AcbFileUtils.diskCacheFolder;
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * Maps a key such as a URL to the cache folder plus its 32-character MD5 hex name. Returns ""
     * for an empty key or when no cache folder is available.
     */
    public static String getDiskCachePath(Context context, String val) {
        if(TextUtils.isEmpty(val)){
            return "";
        }

        String diskFolder = AcbFileUtils.getDiskCacheFolder(context);
        if(TextUtils.isEmpty(diskFolder)){
            return "";
        }

        String diskPath = diskFolder + AcbFileUtils.getMD5(val);
        return diskPath;
    }

    // Cache path for a video; touching the file keeps it from being cleared as old
    public static String getDiskCachePathForVideo(Context context, String val){
        if(TextUtils.isEmpty(val)){
            return "";
        }

        String diskFolder = AcbFileUtils.getDiskCacheFolder(context);
        if(TextUtils.isEmpty(diskFolder)){
            return "";
        }

        // The folder already ends with a separator; File normalizes the doubled separator, so
        // toString yields a single one.
        String filename = AcbFileUtils.getMD5(val);
        File file = new File(diskFolder + File.separator +
                "video." + filename);
        // For a file that does not exist yet this call has no effect.
        file.setLastModified(System.currentTimeMillis());
        return file.toString();
    }

    /**
     * Prefers the external files folder when storage is mounted and falls back to the internal
     * files folder. mkdir creates only the last level of the path.
     */
    public static String getFileFolder(Context context) {
        if (AcbFileUtils.fileFolder != null && new File(AcbFileUtils.fileFolder).exists()) {
            return AcbFileUtils.fileFolder;
        } else {
            File cacheDir = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = context.getExternalFilesDir(null);
            }

            if (cacheDir == null) {
                cacheDir = context.getFilesDir();
                if(cacheDir == null){
                    return null;
                }
            }

            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            AcbFileUtils.fileFolder = cacheDir.getPath() + File.separator;
        }

        return AcbFileUtils.fileFolder;
    }

    /**
     * Sums file lengths in bytes recursively, accumulated as a float.
     */
    public static float getFolderSize(File file){
        float size = 0;
        File[] fileList = file.listFiles();
        // A missing folder or a plain file lists nothing.
        if (fileList == null) {
            return size;
        }
        for (File f : fileList) {
            if (f.isDirectory()) {
                size = size + getFolderSize(f);
            } else {
                size = size + f.length();
            }
        }
        return size;
    }

    public static float getFolderSize(String path){
        if(TextUtils.isEmpty(path)){
            return 0;
        }

        // Converts bytes to megabytes, so 3145728 bytes gives 3.0.
        float result = getFolderSize(new File(path)) / 1024 / 1024;

        return result;
    }

    /**
     * Each digest byte becomes two lowercase hex digits, high nibble first; masking with 0xf
     * discards sign extension, so byte 0xA3 gives "a3". The 16-byte digest gives 32 characters. A
     * null val throws inside the try, and the method returns null.
     */
    public static String getMD5(String val) {
        String result = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes());

            byte[] bytes = md5.digest();
            StringBuilder builder = new StringBuilder();

            for(byte value : bytes){
                builder.append(Integer.toHexString((value >> 4) & 0xf));
                builder.append(Integer.toHexString(value & 0xf));
            }
            result = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Path of the internal cache folder with a trailing separator; it is neither created nor
     * cached.
     */
    public static String getNativeCacheFolder(Context context) {
        File cacheDir   = context.getCacheDir();
        if(cacheDir == null) {
            return null;
        }
        return cacheDir.getPath() + File.separator;
    }

    /**
     * Returns null when external storage is not mounted or the app has no external cache folder.
     */
    public static String getSDCacheFolder(Context context) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        return cacheDir != null?cacheDir.getPath() + File.separator:null;
    }

    /**
     * Free bytes on external storage, or -1 when not mounted; StatFs exceptions propagate, unlike
     * in getSDCardAvailMB.
     */
    public static long getSDCardAvailBytes()
    {
        long freeSize = -1;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            freeSize = stat.getAvailableBlocks() * blockSize;
        }
        return freeSize;
    }

    /**
     * Free space in whole megabytes; -1 when storage is not mounted or StatFs fails.
     * getDiskCacheFolder compares this against 10.
     */
    public static long getSDCardAvailMB() {
        long freeSize = -1;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                freeSize = stat.getAvailableBlocks() * blockSize / 1024 / 1024;
            }catch (Exception e){}
        }
        return freeSize;
    }

    /**
     * Total bytes equal block count times block size; -1 when not mounted.
     */
    public static long getSDCardTotalBytes() {
        long totalSize = -1;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            totalSize = stat.getBlockCount() * blockSize;
        }
        return totalSize;
    }

    /**
     * Measures the system partition returned by Environment.getRootDirectory, not the app data
     * partition.
     */
    public static long getSystemAvailBytes()
    {
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long freeSize = stat.getAvailableBlocks() * blockSize;
        return freeSize;
    }

    public static long getSystemTotalBytes()
    {
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalSize = stat.getBlockCount() * blockSize;
        return totalSize;
    }

    /**
     * Returns null when the asset cannot be opened; reading and closing happen in
     * readFromInputStream.
     */
    public static String readFromAssets(Context context, String filename) {
        String result = null;

        try {
            InputStream inputStream = context.getAssets().open(filename);
            result = AcbFileUtils.readFromInputStream(inputStream);
        } catch (IOException e) {
            if(AcbLog.isEnabled()) {
                AcbLog.d(AcbFileUtils.class.getName(), e.toString());
            }
        }

        return result;
    }

    /**
     * Returns null when the file cannot be opened; the stream is closed by readFromInputStream.
     */
    public static String readFromFile(File file) {
        String result = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            result = AcbFileUtils.readFromInputStream(inputStream);
        } catch (FileNotFoundException e) {
            if(AcbLog.isEnabled()) {
                AcbLog.d(AcbFileUtils.class.getName(), e.toString());
            }
        }
        return result;
    }

    /**
     * Rebuilds the text line by line, ending every line with "\n", so "a\r\nb" becomes "a\nb\n".
     * Decodes with the platform default charset. Returns null on a read error, and the stream is
     * closed in every case.
     */
    public static String readFromInputStream(InputStream inputStream) {
        String result = null;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String str = null;
            while((str = reader.readLine()) != null){
                builder.append(str).append("\n");
            }
            reader.close();
            result = builder.toString();

        } catch (IOException e) {
            if(AcbLog.isEnabled()) {
                AcbLog.d(AcbFileUtils.class.getName(), e.toString());
            }
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        return result;
    }

    /**
     * Deletes the internal and external cache folders themselves. Each runs in its own try, so a
     * missing external cache does not stop the internal cleanup.
     */
    public static void removeTempFiles(Context context) {
        try {
            deleteFolderFiles(context.getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            deleteFolderFiles(context.getExternalCacheDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when src is missing or renameTo fails; no copy is attempted as a fallback.
     */
    public static boolean renameFileOrDirectory(String src, String dst) {
        boolean result = false;
        File srcFile = new File(src);
        if(srcFile.exists()) {
            File dstFile = new File(dst);
            result = srcFile.renameTo(dstFile);
        }
        return result;
    }

    /**
     * Clears the cached choice and selects the folder again, so changes in mount state or free
     * space take effect.
     */
    public static void resetCacheFolder(Context context) {
        AcbFileUtils.diskCacheFolder = null;
        AcbFileUtils.getDiskCacheFolder(context);
    }

    /**
     * Returns the result of Bitmap.compress, or false if the file cannot be opened; the parent
     * folder must already exist.
     */
    public static boolean saveBitmap(Bitmap img, Bitmap.CompressFormat format, int quality, String path) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            result = img.compress(format, quality, fos);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {

                }
            }
        }
        return result;
    }

    /**
     * Decodes the raw resource and writes it as JPEG at quality 70. result becomes true once
     * compress returns, whatever it returned; a resource that fails to decode makes compress
     * throw, leaving false.
     */
    public static boolean saveResDrawableToFile(Context context, int resId, String path) {
        boolean result = false;
        Resources resources = context.getResources();
        InputStream is = resources.openRawResource(resId);

        if (is != null) {
            Bitmap bm = BitmapFactory.decodeStream(is);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                bm.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Extracts every entry under outFolder, with each path checked by resolveEntryFile. A file
     * entry whose folder was not created by an earlier directory entry fails with IOException. The
     * input stream is closed through zipIn both on success and on failure.
     */
    public static void unzip(InputStream inputStream, String outFolder) throws IOException {
        final int BUFFER_SIZE = 1024;

        new File(outFolder).mkdirs();
        ZipInputStream zipIn = new ZipInputStream(inputStream);
        FileOutputStream fileOutput = null;
        ZipEntry entry;

        try {
            while ((entry = zipIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                if(entry.isDirectory()) {
                    // Directory entry names end with "/", so "img/" becomes "img" before the
                    // folders are created.
                    entryName = entryName.substring(0, entryName.length()-1);
                    resolveEntryFile(outFolder, entryName).mkdirs();

                } else {
                    File outFile = resolveEntryFile(outFolder, entryName);
                    outFile.createNewFile();
                    fileOutput = new FileOutputStream(outFile);

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = zipIn.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, read);
                        fileOutput.flush();
                    }

                    // Each file is closed before the next entry; if a write fails partway, finally
                    // closes the open one.
                    fileOutput.close();
                }
            }

            zipIn.close();
        } finally {
            closeQuietly(fileOutput);
            closeQuietly(zipIn);
        }
    }

    /**
     * Compares canonical paths so names containing ".." are resolved first. With outFolder
     * "/data/x", "a/b.png" maps to "/data/x/a/b.png", while "../y" maps to "/data/y" and throws.
     * The appended separator stops "/data/xy" from matching "/data/x"; the folder itself is
     * allowed.
     */
    private static File resolveEntryFile(String outFolder, String entryName) throws IOException {
        File base = new File(outFolder + File.separator).getCanonicalFile();
        File target = new File(outFolder + File.separator + entryName).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target folder: " + entryName);
        }
        return target;
    }

    /**
     * unzip closes the file stream through ZipInputStream.close, also when extraction fails.
     */
    public static void unzip(String inputFile, String outFolder) throws IOException {
        AcbFileUtils.unzip(new FileInputStream(inputFile), outFolder);
    }

    /**
     * Opens the asset and hands the stream to unzip, which closes it.
     */
    public static void unzipAsset(Context context, String assetsFile, String outFolder) throws IOException{
        AcbFileUtils.unzip(context.getAssets().open(assetsFile), outFolder);
    }

    /**
     * Creates missing parent folders and overwrites the file. A path without a parent, such as a
     * bare "name.bin", writes nothing and returns false; after an IOException the partial file is
     * deleted.
     */
    public static boolean writeToFile(String path, byte[] data) {
        FileOutputStream fos = null;
        boolean result = false;
        try {
            File file = new File(path);
            File parentFile = file.getParentFile();
            if(parentFile != null) {
                parentFile.mkdirs();
                fos = new FileOutputStream(path, false);
                fos.write(data);
                fos.flush();
                fos.close();
                fos = null;

                result = true;
            }
        } catch (IOException e) {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            new File(path).delete();
        }
        return result;
    }

}
