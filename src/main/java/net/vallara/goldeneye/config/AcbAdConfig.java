/*
 * Wraps one named config held in ConfigStore. The constructor registers a content observer on the
 * provider URI, initializes ConfigStore with its arguments and the local JSON, and loads the
 * config map. When the provider reports a change, the observer reloads the map on the main looper
 * and then notifies listeners. The get methods use strict AcbMapUtils lookups while debugging;
 * otherwise they fall back to false, 0, the current date, an empty list or map, or "". The opt
 * methods take the caller's default, and setters write through to ConfigStore.
 */
package net.vallara.goldeneye.config;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad config of an ad sdk, reloaded whenever the config provider reports a change
 */
public class AcbAdConfig implements IAcbConfig {

    /**
     * Used for the content resolver and, together with configName, as the key for every
     * ConfigStore call.
     */
    private Context context;
    private String configName;
    private ConfigObserver configObserver;
    /**
     * An in-memory HashMap with no locking; it is never written to ConfigStore.
     */
    private Map<String, Object> extraData = new HashMap<>();
    /**
     * Never null after construction; setPlacementProcess edits it in place and then saves it.
     */
    private JSONObject localConfig;

    /**
     * Replaced as a whole on each provider change and read by the getters without a lock.
     */
    private Map<String, ?> configMap;
    /**
     * Set to null by release; add, remove and notify all check for that.
     */
    private ArrayList<AcbConfigChangeListener> changeListeners;

    /**
     * Registers an observer on the config provider, initializes the config store and loads the config map
     *
     * @param localConfig local configuration; an empty one is used if null
     */
    public AcbAdConfig(final Context context,
                       final String configName,
                       final int expiredMinutes,
                       final String region,
                       final String dlChannel,
                       final String userLevel,
                       final int testPercentage,
                       final int version,
                       final String installDate,
                       final JSONObject localConfig) {
        this.context = context;
        this.configName = configName;
        changeListeners = new ArrayList<>();
        // A null argument becomes an empty JSONObject, so ConfigStore.init and setPlacementProcess
        // always get an object.
        this.localConfig = localConfig != null ? localConfig : new JSONObject();

        // Because the Handler uses the main looper, onChange runs on the main thread whatever
        // thread changed the provider.
        configObserver = new ConfigObserver(new Handler(Looper.getMainLooper()));
        // Passing true also reports changes to URIs below the content URI.
        context.getContentResolver().registerContentObserver(AcbAdConfigProvider.getContentUri(context), true, configObserver);
        ConfigStore.init(context, configName, expiredMinutes, region, dlChannel, userLevel, testPercentage, version, installDate, this.localConfig);
        // Loaded only after ConfigStore.init has received the local config and settings.
        configMap = ConfigStore.loadConfigMap(context, configName);
    }

    private boolean isMainProcess(Context context){
        // True when the process name equals the package name; a name such as "pkg:remote" gives
        // false.
        return context.getPackageName().equals(Utils.getProcessName(context));
    }

    private class ConfigObserver extends ContentObserver {
        public ConfigObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The map is reloaded before notifying, so listeners read the new values.
            configMap = ConfigStore.loadConfigMap(context, configName);
            notifyListeners();
        }
    }

    synchronized void notifyListeners() {
        // Iterates over a copy so a listener can add or remove listeners from onChanged without a
        // ConcurrentModificationException. After release there is no one to notify.
        if (changeListeners == null) {
            return;
        }
        ArrayList<AcbConfigChangeListener> listeners = new ArrayList<>(changeListeners);
        for (AcbConfigChangeListener listener : listeners) {
            listener.onChanged();
        }
    }

    @Override
    public synchronized void addAcbAdConfigChangeListener(final AcbConfigChangeListener listener) {
        // A listener already present by equals is not added again, so it is notified once per
        // change. After release listeners are no longer kept.
        if (changeListeners != null && !changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    @Override
    public boolean exists(String... keys) {
        return AcbMapUtils.exists(configMap, keys);
    }

    @Override
    public boolean getBoolean(String... keys) {
        // While debugging a strict lookup is used; otherwise a missing value gives false.
        return AcbLog.isDebugging() ? AcbMapUtils.getBoolean(configMap, keys) : AcbMapUtils.optBoolean(configMap, false, keys);
    }

    public Map<String, ?> getConfigMap() {

        return configMap;
    }

    @Override
    public Date getDate(String... keys) {
        Date date = null;

        try {
            // In debug mode a failed lookup becomes a RuntimeException. Otherwise the failure, and
            // a null result in either mode, falls through to the current time.
            date = AcbMapUtils.getDate(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            } else {
                date = null;
            }
        }

        return date == null ? new Date() : date;
    }

    public int getExpiredMinutes() {
        return ConfigStore.getExpiredMinutes(context, configName);
    }

    @Override
    public Object getExtraData(String key) {
        // Null for a key that was never put.
        return extraData.get(key);
    }

    @Override
    public float getFloat(String... keys) {
        return AcbLog.isDebugging() ? AcbMapUtils.getFloat(configMap, keys) : AcbMapUtils.optFloat(configMap, 0, keys);
    }

    @Override
    public int getInteger(String... keys) {
        return AcbLog.isDebugging() ? AcbMapUtils.getInteger(configMap, keys) : AcbMapUtils.optInteger(configMap, 0, keys);
    }

    @Override
    public List<?> getList(String... keys) {
        List<?> list = null;

        try {
            list = AcbMapUtils.getList(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            } else {
                list = null;
            }
        }

        // An empty ArrayList here means callers cannot tell a missing value from an empty list.
        return list == null ? new ArrayList<>() : list;
    }

    @Override
    public Map<String, ?> getMap(String... keys) {
        Map<String, ?> map = null;

        try {
            map = AcbMapUtils.getMap(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            } else {
                map = null;
            }
        }

        // Likewise, a missing map and an empty map both come back as an empty HashMap.
        return map == null ? new HashMap<>() : map;
    }

    @Override
    public String getString(String... keys) {
        String result = null;

        try {
            result = AcbMapUtils.getString(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            } else {
                result = null;
            }
        }

        // A missing value and a failed lookup both return "".
        return result == null ? "" : result;
    }

    public int getTestPercentage() {
        return ConfigStore.getTestPercentage(context, configName);
    }

    @Override
    public boolean optBoolean(final boolean defaultVal, final String... keys) {
        return AcbMapUtils.optBoolean(configMap, defaultVal, keys);
    }

    @Override
    public Date optDate(final Date defaultVal, final String... keys) {
        return AcbMapUtils.optDate(configMap, defaultVal, keys);
    }

    @Override
    public float optFloat(final float defaultVal, final String... keys) {
        return AcbMapUtils.optFloat(configMap, defaultVal, keys);
    }

    @Override
    public int optInteger(int defaultVal, final String... keys) {
        return AcbMapUtils.optInteger(configMap, defaultVal, keys);
    }

    @Override
    public String optString(final String defaultVal, final String... keys) {
        return AcbMapUtils.optString(configMap, defaultVal, keys);
    }

    @Override
    public void putExtraData(String key, Object data) {
        // The value is stored first. Only the key "CONFIG_PLACEMENTS" has a side effect, and its
        // data must then be a String[].
        extraData.put(key, data);

        if (TextUtils.equals(key, "CONFIG_PLACEMENTS")) {
            String[] placements = (String[]) data;
            setPlacementProcess(placements);
        }
    }

    public synchronized void release() {
        // The null checks make a second call harmless; the last loaded configMap stays readable
        // afterwards.
        if (configObserver != null) {
            context.getContentResolver().unregisterContentObserver(configObserver);
            configObserver = null;
        }
        if (changeListeners != null) {
            changeListeners.clear();
            changeListeners = null;
        }
    }

    public void reloadLocalConfig() {
        ConfigStore.reloadLocalConfig(context, configName);
    }

    @Override
    public synchronized void removeAcbAdConfigChangeListener(final AcbConfigChangeListener listener) {
        // Removes by equals, taking the first matching entry.
        if (changeListeners != null && changeListeners.contains(listener)) {
            changeListeners.remove(listener);
        }
    }

    public void requestAdConfig(boolean isForceRefresh) {
        ConfigStore.requestAdConfig(context, configName, isForceRefresh);
    }

    public void setDownloadChannel(final String channel) {
        ConfigStore.setDownloadChannel(context, configName, channel);
    }

    public void setExpiredMinutes(int iMinute) {
        ConfigStore.setExpiredMinutes(context, configName, iMinute);
    }

    /**
     * Marks the given placements of the local config as supported in a child process unless running in the main process
     */
    public void setPlacementProcess(String[] placements) {
        JSONObject jsonObject = null;
        try {
            // Works on the shared localConfig itself, so the changes are also seen by later calls.
            jsonObject = localConfig;
            boolean isMainProcess = isMainProcess(context);
            for (int index = 0; index < placements.length; index++) {
                // Placements missing from the local config are skipped. A present entry gets true
                // in a child process and false in the main process.
                if (jsonObject.has(placements[index])) {
                    JSONObject placementConfig = (JSONObject) jsonObject.get(placements[index]);
                    placementConfig.put("support_child_process", !isMainProcess);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always true here because localConfig is never null, so the config is saved even when a
        // JSONException ended the loop early, keeping entries already changed.
        if (jsonObject != null) {
            ConfigStore.setLocalConfig(context, configName, jsonObject.toString());
        }
    }

    public void setRegion(String strRegion) {
        ConfigStore.setRegion(context, configName, strRegion);
    }

    public void setTestPercentage(int percentage) {
        ConfigStore.setTestPercentage(context, configName, percentage);
    }

    @Override
    public void setUserInfo(final AcbUserInfo userInfo) {
        String installMode = "";
        // ORGANIC maps to "organic" and NON_ORGANIC to "non-organic"; any other mode is sent as
        // "".
        if (userInfo.getInstallMode() == AcbUserInfo.InstallMode.ORGANIC) {
            installMode = "organic";
        } else if (userInfo.getInstallMode() == AcbUserInfo.InstallMode.NON_ORGANIC) {
            installMode = "non-organic";
        }
        ConfigStore.setUserInfo(context, configName, installMode, userInfo.getMediaSource(), userInfo.getAgency());
    }

    public void setUserLevel(String strUserLevel) {
        ConfigStore.setUserLevel(context, configName, strUserLevel);
    }
}
