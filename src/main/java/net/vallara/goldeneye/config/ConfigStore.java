package net.vallara.goldeneye.config;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbJsonParser;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.AcbParser;
import net.vallara.ads.common.utils.AcbVersionControlUtils;

import org.json.JSONObject;

/**
 * Settings, local config and last remote config of each config name, stored by AcbAdConfigProvider
 * in the main process. The served config is the bundled config's "Data" with the last remote
 * config over it and the local config's per-placement entries applied.
 */
public class ConfigStore {
    private static final String TAG = "GoldenEye";
    /** The bundled config asset: "Data" is the served config, "GoldenEye" holds the settings. */
    public static final String BUNDLED_CONFIG = "acb_config.json";
    /** A JVM system property that, when set, replaces the bundled "remoteConfigUrl". */
    public static final String REMOTE_URL_PROPERTY = "goldeneye.remoteConfigUrl";

    private static final String KEY_EXPIRED_MINUTES = "expiredMinutes";
    private static final String KEY_REGION = "region";
    private static final String KEY_DOWNLOAD_CHANNEL = "downloadChannel";
    private static final String KEY_USER_LEVEL = "userLevel";
    private static final String KEY_TEST_PERCENTAGE = "testPercentage";
    private static final String KEY_LOCAL_CONFIG = "localConfig";
    private static final String KEY_REMOTE_CONFIG = "remoteConfig";
    private static final String KEY_REMOTE_TIME = "remoteConfigTime";
    /** Stored settings sent as query parameters of the remote config request. */
    private static final String[] REQUEST_PARAMS = {KEY_REGION, KEY_DOWNLOAD_CHANNEL, KEY_USER_LEVEL,
            KEY_TEST_PERCENTAGE, "version", "installDate", "installMode", "mediaSource", "agency"};
    private static final String[] PLACEMENT_SECTIONS = {"interstitialAds", "rewardedAds", "expressAds"};

    public static void init(Context context, String configName, int expiredMinutes, String region, String dlChannel,
                            String userLevel, int testPercentage, int version, String installDate, JSONObject localConfig) {
        Bundle values = new Bundle();
        values.putInt(KEY_EXPIRED_MINUTES, expiredMinutes);
        values.putString(KEY_REGION, region);
        values.putString(KEY_DOWNLOAD_CHANNEL, dlChannel);
        values.putString(KEY_USER_LEVEL, userLevel);
        values.putInt(KEY_TEST_PERCENTAGE, testPercentage);
        values.putInt("version", version);
        values.putString("installDate", installDate);
        values.putString(KEY_LOCAL_CONFIG, localConfig == null ? null : localConfig.toString());
        put(context, configName, values);
    }

    /**
     * The bundled config's "GoldenEye" settings (configName, expiredMinutes, region, downloadChannel,
     * userLevel, testPercentage, version, remoteConfigUrl), or null when it has none.
     */
    public static Map<String, ?> getBundledSettings(Context context) {
        return AcbMapUtils.getMap(AcbParser.parse(context.getAssets(), BUNDLED_CONFIG), "GoldenEye");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ?> loadConfigMap(Context context, String configName) {
        Map<String, Object> config = new LinkedHashMap<>();
        merge(config, AcbMapUtils.getMap(AcbParser.parse(context.getAssets(), BUNDLED_CONFIG), "Data"));
        Bundle stored = get(context, configName);
        merge(config, parse(stored.getString(KEY_REMOTE_CONFIG)));
        // Each local entry is merged into the placement of its name in every section that has it.
        for (Map.Entry<String, Object> entry : parse(stored.getString(KEY_LOCAL_CONFIG)).entrySet()) {
            for (String section : PLACEMENT_SECTIONS) {
                Object placements = config.get(section);
                Object placement = placements instanceof Map ? ((Map<?, ?>) placements).get(entry.getKey()) : null;
                if (placement instanceof Map && entry.getValue() instanceof Map) {
                    merge((Map<String, Object>) placement, (Map<String, ?>) entry.getValue());
                }
            }
        }
        return config;
    }

    public static int getExpiredMinutes(Context context, String configName) {
        return get(context, configName).getInt(KEY_EXPIRED_MINUTES);
    }

    public static void setExpiredMinutes(Context context, String configName, int minutes) {
        Bundle values = new Bundle();
        values.putInt(KEY_EXPIRED_MINUTES, minutes);
        put(context, configName, values);
    }

    public static int getTestPercentage(Context context, String configName) {
        return get(context, configName).getInt(KEY_TEST_PERCENTAGE);
    }

    public static void setTestPercentage(Context context, String configName, int percentage) {
        Bundle values = new Bundle();
        values.putInt(KEY_TEST_PERCENTAGE, percentage);
        put(context, configName, values);
    }

    /**
     * Stores nothing new but announces a change, so every AcbAdConfig loads the config again with
     * the stored local config applied.
     */
    public static void reloadLocalConfig(Context context, String configName) {
        put(context, configName, new Bundle());
    }

    public static void setDownloadChannel(Context context, String configName, String channel) {
        putString(context, configName, KEY_DOWNLOAD_CHANNEL, channel);
    }

    public static void setLocalConfig(Context context, String configName, String json) {
        putString(context, configName, KEY_LOCAL_CONFIG, json);
    }

    public static void setRegion(Context context, String configName, String region) {
        putString(context, configName, KEY_REGION, region);
    }

    public static void setUserLevel(Context context, String configName, String userLevel) {
        putString(context, configName, KEY_USER_LEVEL, userLevel);
    }

    public static void setUserInfo(Context context, String configName, String installMode, String mediaSource, String agency) {
        Bundle values = new Bundle();
        values.putString("installMode", installMode);
        values.putString("mediaSource", mediaSource);
        values.putString("agency", agency);
        put(context, configName, values);
    }

    /**
     * Fetches the remote config when forced or when the stored one is older than the expired
     * minutes, sending the stored settings as query parameters. A JSON object body replaces the
     * stored remote config; a failure or any other body keeps it. Results arrive on the main thread.
     */
    public static void requestAdConfig(final Context context, final String configName, boolean forceRefresh) {
        Bundle stored = get(context, configName);
        long expiredAt = stored.getLong(KEY_REMOTE_TIME) + stored.getInt(KEY_EXPIRED_MINUTES) * DateUtils.MINUTE_IN_MILLIS;
        if (!forceRefresh && System.currentTimeMillis() < expiredAt) {
            return;
        }
        String url = System.getProperty(REMOTE_URL_PROPERTY, AcbMapUtils.optString(getBundledSettings(context), "", "remoteConfigUrl"));
        if (TextUtils.isEmpty(url)) {
            AcbLog.w(TAG, "no remote config url");
            return;
        }
        AcbHttpConnection connection = new AcbHttpConnection(url);
        connection.putRequestParam("configName", configName);
        connection.putRequestParam("package", context.getPackageName());
        connection.putRequestParam("appVersionCode", String.valueOf(AcbVersionControlUtils.getAppVersionCode(context)));
        for (String key : REQUEST_PARAMS) {
            Object value = stored.get(key);
            if (value != null) {
                connection.putRequestParam(key, String.valueOf(value));
            }
        }
        connection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFailed(AcbHttpConnection acbHttpConnection, AcbError error) {
                AcbLog.w(TAG, "remote config request failed: " + error);
            }

            @Override
            public void onConnectionFinished(AcbHttpConnection acbHttpConnection) {
                String body = new String(acbHttpConnection.getBody(), StandardCharsets.UTF_8);
                if (!acbHttpConnection.isSucceeded() || parse(body).isEmpty()) {
                    AcbLog.w(TAG, "remote config not taken, response code " + acbHttpConnection.getResponseCode());
                    return;
                }
                Bundle values = new Bundle();
                values.putString(KEY_REMOTE_CONFIG, body);
                values.putLong(KEY_REMOTE_TIME, System.currentTimeMillis());
                put(context, configName, values);
            }
        });
        connection.startAsync(new Handler(Looper.getMainLooper()));
    }

    private static void putString(Context context, String configName, String key, String value) {
        Bundle values = new Bundle();
        values.putString(key, value);
        put(context, configName, values);
    }

    private static void put(Context context, String configName, Bundle values) {
        context.getContentResolver().call(AcbAdConfigProvider.getContentUri(context), AcbAdConfigProvider.METHOD_PUT, configName, values);
    }

    private static Bundle get(Context context, String configName) {
        Bundle stored = context.getContentResolver().call(AcbAdConfigProvider.getContentUri(context), AcbAdConfigProvider.METHOD_GET, configName, null);
        return stored == null ? new Bundle() : stored;
    }

    /**
     * A JSON object as a map; an empty map when the text is null or not a plain JSON object.
     */
    private static Map<String, Object> parse(String json) {
        return json == null ? new LinkedHashMap<String, Object>() : AcbJsonParser.parseMap(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Puts the source's values into the target; maps present in both are merged the same way.
     */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, ?> source) {
        if (source == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : source.entrySet()) {
            Object old = target.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, ?>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
