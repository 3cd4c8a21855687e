/*
 * Static facade over one shared IAcbConfig, so callers read configuration without holding an
 * instance. Until setConfig supplies a non-null config, every read returns a fixed fallback:
 * false, null, 0, an empty list or map, an empty string, or the caller's opt value. Listener,
 * extra-data and user-info calls do nothing in that state. Only the reference is stored, and
 * listeners added to an earlier config are not moved when setConfig replaces it.
 */
package net.vallara.ads.base.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.goldeneye.config.AcbConfigChangeListener;
import net.vallara.goldeneye.config.AcbUserInfo;
import net.vallara.goldeneye.config.IAcbConfig;

public class AdConfig {

    public static final String CONFIG_PLACEMENTS = "CONFIG_PLACEMENTS";

    /**
     * The single backing config for all static methods; null until setConfig is called.
     */
    private static IAcbConfig config;

    public static void addAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        if (config != null) {
            config.addAcbAdConfigChangeListener(listener);
        }
    }

    public static boolean exists(String... keys) {
        return config == null ? false : config.exists(keys);
    }

    public static boolean getBoolean(String... keys) {
        return config == null ? false : config.getBoolean(keys);
    }

    public static Date getDate(String... keys) {
        return config == null ? null : config.getDate(keys);
    }

    public static Object getExtraData(String key) {
        return config == null ? null : config.getExtraData(key);
    }

    public static float getFloat(String... keys) {
        return config == null ? 0.f : config.getFloat(keys);
    }

    public static int getInteger(String... keys) {
        return config == null ? 0 : config.getInteger(keys);
    }

    /**
     * A fresh empty list on each call without a config, so a caller that changes it affects no
     * later result.
     */
    public static List<?> getList(String... keys) {
        return config == null ? new ArrayList<>() : config.getList(keys);
    }

    public static Map<String, ?> getMap(String... keys) {
        return config == null ? new HashMap<>() : config.getMap(keys);
    }

    public static String getString(String... keys) {
        return config == null ? "" : config.getString(keys);
    }

    /**
     * With no config the caller's default comes straight back; otherwise the same default is
     * passed through to the config.
     */
    public static boolean optBoolean(boolean opt, String... keys) {
        return config != null ? config.optBoolean(opt, keys) : opt;
    }

    public static Date optDate(Date opt, String... keys) {
        return config != null ? config.optDate(opt, keys) : opt;
    }

    public static float optFloat(float opt, String... keys) {
        return config != null ? config.optFloat(opt, keys) : opt;
    }

    public static int optInteger(int opt, String... keys) {
        return config != null ? config.optInteger(opt, keys) : opt;
    }

    public static String optString(String opt, String... keys) {
        return config != null ? config.optString(opt, keys) : opt;
    }

    public static void putExtraData(String key, Object data) {
        if (config != null) {
            config.putExtraData(key, data);
        }
    }

    public static void removeAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        if (config != null) {
            config.removeAcbAdConfigChangeListener(listener);
        }
    }

    /**
     * Null is accepted and returns every method to its fallback behaviour.
     */
    public static void setConfig(IAcbConfig config) {
        AdConfig.config = config;
    }

    public static void setUserInfo(AcbUserInfo userInfo) {
        if (config != null) {
            config.setUserInfo(userInfo);
        }
    }

    /**
     * Always false here.
     */
    public static boolean isHSConfig(){
        return false;
    }

}
