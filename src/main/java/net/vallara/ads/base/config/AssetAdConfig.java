/*
 * Implements IAcbConfig over a map parsed from an app asset. loadConfig parses the named asset,
 * keeps only its "Data" section, then notifies the registered listeners. In debug builds
 * getBoolean, getFloat and getInteger use the strict AcbMapUtils getters, while getDate, getList,
 * getMap and getString turn any lookup exception into a RuntimeException. Otherwise the getters
 * fall back to false, 0, the current date, an empty list or map, or an empty string. Extra data
 * lives in a separate in-memory map that loading never touches.
 */
package net.vallara.ads.base.config;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.AcbParser;
import net.vallara.goldeneye.config.AcbConfigChangeListener;
import net.vallara.goldeneye.config.AcbUserInfo;
import net.vallara.goldeneye.config.IAcbConfig;

public class AssetAdConfig implements IAcbConfig {
    /**
     * Changed and iterated only inside methods synchronized on this object.
     */
    private final List<AcbConfigChangeListener> listeners = new ArrayList<AcbConfigChangeListener>();
    /**
     * Replaced as a whole by each loadConfig call.
     */
    private Map<String, ?> data;
    /**
     * Not synchronized; keeps its entries across reloads.
     */
    private Map<String, Object> extraData = new HashMap<String, Object>();

    /**
     * A null or empty configName returns null without reading assets; otherwise returns whatever
     * AcbParser yields for the asset.
     */
    private Map<String, ?> parseAssets(Context context, String configName) {
        Map<String, ?> result = null;
        if (result == null || result.isEmpty()) {
            if (!TextUtils.isEmpty(configName)) {
                result = AcbParser.parse(context.getAssets(), configName);
            }
        }
        return result;
    }

    /**
     * Runs under this object's lock on the calling thread, so each onChanged runs while that lock
     * is held; null entries are skipped.
     */
    private synchronized void notifyListeners() {
        // Iterates over a copy so a listener can add or remove listeners from onChanged.
        for (AcbConfigChangeListener listener : new ArrayList<AcbConfigChangeListener>(listeners)) {
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    /**
     * Listeners are notified after data is replaced, so reads from onChanged see the new map, and
     * they are notified even when parsing produced nothing.
     */
    public void loadConfig(String configName) {
        data = AcbMapUtils.getMap(parseAssets(AcbApplicationHelper.getContext(), configName), "Data");
        notifyListeners();
    }

    @Override
    public synchronized void addAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * The asset-backed config ignores user info.
     */
    @Override
    public void setUserInfo(AcbUserInfo userInfo) {
    }

    @Override
    public boolean exists(String... keys) {
        return AcbMapUtils.exists(data, keys);
    }

    /**
     * Debug builds use the strict lookup; release builds read with false as the fallback.
     */
    @Override
    public boolean getBoolean(String... keys) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getBoolean(data, keys);
        } else {
            return AcbMapUtils.optBoolean(data, false, keys);
        }
    }

    /**
     * Any lookup exception is printed. Debug builds then throw a RuntimeException without the
     * original cause, and release builds return the current time, as they also do for a null
     * result.
     */
    @Override
    public Date getDate(String... keys) {
        Date ret = null;
        try {
            ret = AcbMapUtils.getDate(data, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        return ret == null ? new Date() : ret;
    }

    @Override
    public Object getExtraData(String key) {
        return extraData.get(key);
    }

    @Override
    public float getFloat(String... keys) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getFloat(data, keys);
        } else {
            return AcbMapUtils.optFloat(data, 0, keys);
        }
    }

    @Override
    public int getInteger(String... keys) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getInteger(data, keys);
        } else {
            return AcbMapUtils.optInteger(data, 0, keys);
        }
    }

    /**
     * Same failure handling as getDate, with an empty raw ArrayList as the result when nothing is
     * found.
     */
    @Override
    public List<?> getList(String... keys) {
        List ret = null;
        try {
            ret = AcbMapUtils.getList(data, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        return ret == null ? new ArrayList() : ret;
    }

    @Override
    public Map<String, ?> getMap(String... keys) {
        Map ret = null;
        try {
            ret = AcbMapUtils.getMap(data, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        return ret == null ? new HashMap() : ret;
    }

    /**
     * Same failure handling as getDate; a null or failed lookup returns an empty string.
     */
    @Override
    public String getString(String... keys) {
        String ret = null;
        try {
            ret = AcbMapUtils.getString(data, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        return ret == null ? "" : ret;
    }

    @Override
    public boolean optBoolean(boolean opt, String... keys) {
        return AcbMapUtils.optBoolean(data, opt, keys);
    }

    @Override
    public Date optDate(Date opt, String... keys) {
        return AcbMapUtils.optDate(data, opt, keys);
    }

    @Override
    public float optFloat(float opt, String... keys) {
        return AcbMapUtils.optFloat(data, opt, keys);
    }

    @Override
    public int optInteger(int opt, String... keys) {
        return AcbMapUtils.optInteger(data, opt, keys);
    }

    @Override
    public String optString(String opt, String... keys) {
        return AcbMapUtils.optString(data, opt, keys);
    }

    /**
     * Stores without locking, and a repeated key overwrites the earlier value.
     */
    @Override
    public void putExtraData(String key, Object value) {
        extraData.put(key, value);
    }

    @Override
    public synchronized void removeAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        listeners.remove(listener);
    }

}
