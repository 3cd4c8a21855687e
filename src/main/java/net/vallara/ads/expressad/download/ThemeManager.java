/*
 * Keeps native ad themes per placement: it downloads each placement's remote theme into a cache
 * directory, records that directory in a JSON map saved to preferences, and turns a theme's
 * root.json into an AcbDynamicView that is cached and inflated on demand. init must run first,
 * because it sets the context, preference helper and path map that the other methods read.
 * Download requests, cancellations and asset preloads are posted to one lazily started
 * HandlerThread, so downloadTheme runs on that single worker, while createThemeView loads on the
 * calling thread. viewCache serves both kinds of theme, keyed by absolute directory path for
 * downloads and by assets path for bundled ones, and edits of the path map and its preference
 * writes lock on the instance.
 */
package net.vallara.ads.expressad.download;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.Task.AcbTaskDispatcher;
import net.vallara.ads.common.json2view.AcbDynamicView;
import net.vallara.ads.common.json2view.FilePathInfo;
import net.vallara.ads.common.preference.AcbPreferenceHelper;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbVersionControlUtils;
import net.vallara.ads.common.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager {
    /**
     * Eagerly created singleton; the private constructor leaves every field at its default.
     */
    private static ThemeManager instance = new ThemeManager();
    private static String THEME_STORE_PATH_MAP_IN_PREFERENCE_KEY = "kPreferenceKey_ThemeStorePathMap";
    private Context appContext;

    /**
     * Static, so init takes effect once per process whichever context is passed, and later calls
     * are ignored.
     */
    private static boolean initialized = false;
    private AcbPreferenceHelper preferenceHelper;
    /**
     * Maps a placement name to the path of the theme directory now in use; loaded from preferences
     * by init and guarded by this.
     */
    private JSONObject themeStorePathMap;

    private Handler workerHandler;

    private ConcurrentHashMap<String, AcbDynamicView> viewCache = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, NativeThemeInfo> themeInfoMap = new ConcurrentHashMap<>();
    /**
     * Tasks are tagged with the placement name, which lets downloadTheme find or remove a
     * placement's pending work.
     */
    private AcbTaskDispatcher taskDispatcher = new AcbTaskDispatcher(5);

    private File themeStoreDir;

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    /**
     * Runs on the worker thread. A directory that is already downloaded is reused without a
     * network call, an identical pending download is left alone, and any other pending task for
     * the placement is removed before the new one is added.
     */
    private void downloadTheme(final String placementName, final String remoteThemeUrl) {
        if (TextUtils.isEmpty(remoteThemeUrl)) {
            return;
        }

        if (TextUtils.isEmpty(placementName)) {
            return;
        }

        // mkdirs also returns false when the directory already exists, so a false result is only
        // logged; the exists() check below decides whether a download may start.
        if (themeStoreDir == null) {
            File parentDir = new File(AcbFileUtils.getDiskCacheFolder(appContext));
            themeStoreDir = new File(parentDir, "com.acb.expressads.theme.NativeAdThemeManager");
            if (!themeStoreDir.mkdirs()) {
                if (AcbLog.isEnabled()) {
                    AcbLog.d(getClass().getName(), String.format("Create dir(%s) fail", themeStoreDir.toString()));
                }
            }
        }

        // The directory name is the MD5 of placement name plus URL, so the same pair always maps
        // to the same folder and a new URL for a placement gets a new one.
        File downloadDir = getThemeDir(placementName, remoteThemeUrl);
        if (downloadDir == null) {
            AcbLog.d(getClass().getName(), "getDownloadDir fail");
            return;
        }

        if (downloadDir.exists()) {
            // This is how a directory left by an earlier run is picked up again; saveThemePath
            // deletes any other directory previously mapped to this placement.
            saveThemePath(placementName, downloadDir.getPath());
            loadThemeFromDir(downloadDir);
            AcbLog.d(getClass().getName(), String.format("remoteThemeUrl(%s) has already been downloaded", remoteThemeUrl));
            return;
        }

        //make sure the placementName's theme not currently being downloaded
        List<AcbTask> currentTasks = taskDispatcher.getTasks(placementName);
        // Only the first task is checked, and it is cast to ThemeDownloadTask, which holds as long
        // as every task tagged with a placement name is added by this method.
        if (currentTasks.size() > 0) {
            ThemeDownloadTask theTask = (ThemeDownloadTask) currentTasks.get(0);
            if (TextUtils.equals(theTask.getRemoteUrl(), remoteThemeUrl)) {
                AcbLog.d(getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) is being downloading.", placementName, remoteThemeUrl));
                return;
            }
        }

        if (!themeStoreDir.exists()) {
            AcbLog.d(getClass().getName(), "themeStoreParentDir does not exist");
            return;
        }

        AcbLog.d(getClass().getName(), String.format("Start download placement(%s)'s remoteThemeUrl(%s)", placementName, remoteThemeUrl));
        taskDispatcher.removeTasks(placementName);
        ThemeDownloadTask task = new ThemeDownloadTask(remoteThemeUrl, downloadDir.getPath());
        task.setTag(placementName);
        task.setDownloadListener(new ThemeDownloadTask.ThemeDownloadListener() {
            @Override
            public void onSuccess(ThemeDownloadTask task, String path) {
                AcbLog.d(ThemeManager.this.getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) finish downloading.", placementName, remoteThemeUrl));
                // On success the theme is parsed and cached first, then mapped to the placement,
                // which also deletes the directory it replaces. A failed download only logs,
                // leaving the previous mapping and directory in place.
                loadThemeFromDir(new File(path));
                saveThemePath(placementName, path);
            }

            @Override
            public void onError(ThemeDownloadTask task, AcbError error) {
                AcbLog.d(ThemeManager.this.getClass().getName(), String.format("remoteThemeUrl(%s) download failed.", remoteThemeUrl));
            }
        });
        taskDispatcher.addTask(task);
    }

    /**
     * Synchronized so that concurrent first calls start only one HandlerThread; nothing here quits
     * that thread, so posted work stays serial for the life of the process.
     */
    private synchronized Handler getWorkerHandler() {
        if (workerHandler == null) {
            HandlerThread t = new HandlerThread("com.acb.expressads.theme.NativeAdThemeManager");
            t.start();
            final Looper looper = t.getLooper();
            workerHandler = new Handler(looper);
        }
        return workerHandler;
    }

    private File getThemeDir(String placementName, String remoteThemeUrl) {
        // If the MD5 helper returns null, no directory is derived and downloadTheme stops.
        String dirName = AcbFileUtils.getMD5(placementName + remoteThemeUrl);
        return dirName == null ? null : new File(themeStoreDir, dirName);
    }

    /**
     * Does nothing when this directory's view is already cached. A missing or invalid root.json,
     * or a null view from createDynamicView, leaves nothing cached, so the next call tries again.
     */
    private void loadThemeFromDir(File themeDir) {
        if (themeDir == null || viewCache.containsKey(themeDir.getAbsolutePath())) {
            return;
        }

        File rootJsonFile = new File(themeDir, "root.json");
        JSONObject rootJson = readRootJsonFile(rootJsonFile);
        if (rootJson != null) {
            FilePathInfo filePathInfo = new FilePathInfo(FilePathInfo.FilePathType.FILE, themeDir.getAbsolutePath());
            AcbDynamicView themeView = AcbDynamicView.createDynamicView(appContext, filePathInfo, rootJson);
            if (themeView != null) {
                viewCache.put(themeDir.getAbsolutePath(), themeView);
            }
        }
    }

    /**
     * Returns null when the read gives null or the text is not valid JSON; the parse error is
     * logged only when logging is enabled.
     */
    private JSONObject readRootJsonFile(File rootJsonFile) {
        JSONObject result = null;
        try {
            String jsonStr = AcbFileUtils.readFromFile(rootJsonFile);
            if (jsonStr != null) {
                result = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            if (AcbLog.isEnabled()) {
                AcbLog.d(getClass().getName(), e.toString());
            }
        }
        return result;
    }

    /**
     * Returns the mapped directory or null; whether it still holds a usable theme is settled
     * later, when loadThemeFromDir reads its root.json.
     */
    private File getStoredThemeDir(String placementName) {
        File storedDir = null;
        if (!TextUtils.isEmpty(placementName)) {
            synchronized (this) {
                String path = themeStorePathMap.optString(placementName, null);
                if (path != null) {
                    storedDir = new File(path);
                }
            }
        }
        return storedDir;
    }

    private AcbDynamicView loadThemeView(File themeDir) {
        if (themeDir == null) {
            return null;
        }
        loadThemeFromDir(themeDir);
        return viewCache.get(themeDir.getAbsolutePath());
    }

    /**
     * Bundled themes are cached under the assets path itself; for "themes/default" the JSON is
     * read from "themes/default/root.json".
     */
    private AcbDynamicView getAssetsThemeView(String assetsPath) {
        if (TextUtils.isEmpty(assetsPath)) {
            return null;
        }
        loadAssetsTheme(assetsPath);
        return viewCache.get(assetsPath);
    }

    private JSONObject readRootJsonFromAssets(String assetsRootJsonPath) {
        JSONObject result = null;
        try {
            String jsonStr = AcbFileUtils.readFromAssets(appContext, assetsRootJsonPath);
            if (jsonStr != null) {
                result = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            if (AcbLog.isEnabled()) {
                AcbLog.d(getClass().getName(), e.toString());
            }
        }
        return result;
    }

    /**
     * Posted rather than run at once, so it is ordered after any download request already queued
     * on the worker.
     */
    private void cancelDownloadTasks(final String placementName) {
        getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                taskDispatcher.removeTasks(placementName);
            }
        });
    }

    private void removeThemePath(String placementName) {
        if (TextUtils.isEmpty(placementName)) {
            return;
        }
        boolean needSave = false;
        // Removes only the mapping; the theme directory stays on disk. The preference is written
        // under the lock, so each write stores the map as it is then.
        synchronized (this) {
            String currentPath = themeStorePathMap.optString(placementName, "");
            if (!TextUtils.isEmpty(currentPath)) {
                themeStorePathMap.remove(placementName);
                needSave = true;
            }
        }
        if (needSave) {
            synchronized (this) {
                preferenceHelper.putString(THEME_STORE_PATH_MAP_IN_PREFERENCE_KEY, themeStorePathMap.toString());
            }
        }
    }

    /**
     * The mapping changes only when the path differs. Example: placement "p" maps to dirA and a
     * new theme lands in dirB, so the map now points to dirB, dirA is deleted from disk and the
     * map is written to preferences. Saving the same path again changes nothing.
     */
    private void saveThemePath(String placementName, String path) {
        if (TextUtils.isEmpty(placementName) || TextUtils.isEmpty(path)) {
            return;
        }
        boolean needSave = false;
        synchronized (this) {
            try {
                String currentPath = themeStorePathMap.optString(placementName, "");
                // optString without a fallback gives "" for a missing key, so a first mapping is
                // stored without deleting anything.
                if (!TextUtils.equals(themeStorePathMap.optString(placementName), path)) {
                    themeStorePathMap.put(placementName, path);
                    needSave = true;
                    if (!TextUtils.isEmpty(currentPath)) {
                        AcbFileUtils.deleteDirectory(new File(currentPath));
                    }
                }
            } catch (JSONException e) {
                // never happen
            }
        }

        if (needSave) {
            synchronized (this) {
                preferenceHelper.putString(THEME_STORE_PATH_MAP_IN_PREFERENCE_KEY, themeStorePathMap.toString());
            }
        }
    }

    private void loadAssetsTheme(String assetsPath) {
        if (TextUtils.isEmpty(assetsPath) || viewCache.containsKey(assetsPath)) {
            return;
        }
        String rootJsonPath = assetsPath + "/root.json";
        JSONObject rootJson = readRootJsonFromAssets(rootJsonPath);
        if (rootJson != null) {
            FilePathInfo filePathInfo = new FilePathInfo(FilePathInfo.FilePathType.ASSETS, assetsPath);
            AcbDynamicView themeView = AcbDynamicView.createDynamicView(appContext, filePathInfo, rootJson);
            if (themeView != null) {
                viewCache.put(assetsPath, themeView);
            }
        }
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        if (!initialized) {
            initialized = true;
            appContext = context.getApplicationContext();
            String processName = Utils.getProcessName(AcbApplicationHelper.getContext());
            // The process name is part of the preference file name, so each process keeps its own
            // path map.
            preferenceHelper = AcbPreferenceHelper.create("com.acb.expressads.theme" + ".NativeAdThemeManager" + processName);
            // After clearing, a placement has no stored theme until its download finishes or
            // downloadTheme finds its directory still on disk.
            if (AcbVersionControlUtils.isFirstLaunchSinceUpgrade()) {
                //first launch since upgrade, clear preference file.
                preferenceHelper.clear();
            }

            try {
                // A saved map that does not parse is replaced by an empty one rather than failing
                // init.
                themeStorePathMap = new JSONObject(preferenceHelper.getString(THEME_STORE_PATH_MAP_IN_PREFERENCE_KEY, "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
                themeStorePathMap = new JSONObject();
            }
        }
    }

    /**
     * Parses the bundled theme ahead of time on the worker, so a later createThemeView with the
     * same path finds it cached.
     */
    public void preloadAssetsTheme(final String assetsPath) {
        if (TextUtils.isEmpty(assetsPath)) {
            return;
        }
        getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                loadAssetsTheme(assetsPath);
            }
        });
    }

    /**
     * 注册广告对应的主题样式
     *
     * @param placementName 广告版位名称
     * @param nativeThemeInfo 主题信息
     */
    public void registerThemeInfo(String placementName, NativeThemeInfo nativeThemeInfo) {
        if (TextUtils.isEmpty(placementName)) {
            AcbLog.d(getClass().getName(), "placementName is empty");
            return;
        }

        // A null info is ignored and leaves any earlier registration as it was. With a URL the
        // download is queued; without one the stored mapping is dropped and pending downloads are
        // cancelled, leaving the placement to its assets theme.
        if (nativeThemeInfo != null) {
            themeInfoMap.put(placementName, nativeThemeInfo);
            if (!TextUtils.isEmpty(nativeThemeInfo.remoteThemeUrl)) {
                downloadThemeForPlacement(placementName);
            } else {
                removeThemePath(placementName);
                cancelDownloadTasks(placementName);
            }
        }
    }

    /**
     * 下载广告版位配置的主题
     *
     * @param placementName 广告版位名
     */
    public void downloadThemeForPlacement(final String placementName) {
        if (TextUtils.isEmpty(placementName)) {
            AcbLog.d(getClass().getName(), "placementName is empty");
            return;
        }
        getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // The info is read when the worker runs, so a registration made after posting but
                // before running is the one used.
                NativeThemeInfo nativeThemeInfo = themeInfoMap.get(placementName);
                if (nativeThemeInfo != null) {
                    downloadTheme(placementName, nativeThemeInfo.remoteThemeUrl);
                }
            }
        });
    }

    /**
     * 返回广告版位当前主题对应的view
     *
     * @param context Activity Context
     * @param placementName 广告版位名称
     * @param defaultThemePath 默认主题在assets目录中的路径
     * @param container ContainerView,view inflate到此viewGroup中
     * @param viewHolder ViewHolder的类对象
     * @return 如果广告对应的主题未配置或者无法inflate view 返回null，否则返回inflate过的广告view
     */
    public View createThemeView(Context context, String placementName, String defaultThemePath, ViewGroup container, Class viewHolder) {
        // The downloaded theme is tried first and loaded synchronously if not cached. Only when it
        // gives no view is the assets theme used, and only for placements registered in this run,
        // so an unregistered placement without a stored theme gets null even when defaultThemePath
        // is set.
        View view = null;

        AcbDynamicView themeView = loadThemeView(getStoredThemeDir(placementName));
        if (themeView != null) {
            view = themeView.inflate(context, container, viewHolder);
        }
        if (view != null) {
            AcbLog.d(getClass().getName(), String.format("Get placement(%s)'s NativeAdThemeView from remoteUrl", placementName));
        } else {
            NativeThemeInfo themeInfo = themeInfoMap.get(placementName);
            if (themeInfo == null) {
                AcbLog.d(getClass().getName(), String.format("Placement(%s) has no nativeThemeInfo", placementName));
                return null;
            }
            themeView = getAssetsThemeView(defaultThemePath);
            if (themeView != null) {
                view = themeView.inflate(context, container, viewHolder);
            }
            if (view != null) {
                AcbLog.d(getClass().getName(), String.format("Get placement(%s)'s NativeAdThemeView from assetsPath", placementName));
            }
        }
        return view;
    }

    /**
     * NativeAd广告主题信息
     */
    public static class NativeThemeInfo {
        /**
         * ThemeManager reads this directly, which Java allows for an enclosing class; null or
         * empty means the placement has no remote theme.
         */
        private String remoteThemeUrl;

        /**
         * NativeAd广告主题信息构造方法
         *
         * @param remoteThemeUrl 远程主题的地址
         */
        public NativeThemeInfo(String remoteThemeUrl) {
            this.remoteThemeUrl = remoteThemeUrl;
        }
    }
}
