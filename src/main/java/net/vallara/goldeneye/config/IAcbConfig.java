/*
 * Typed reads of nested settings, where the key arguments name a path from the top level down to
 * one value; the get methods take only the path, and the opt methods take a fallback first. It
 * also takes change listeners, user info, and extra data stored under single keys.
 */
package net.vallara.goldeneye.config;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A source of the SDK's settings, read along key paths.
 */
public interface IAcbConfig {
    void addAcbAdConfigChangeListener(AcbConfigChangeListener listener);

    void removeAcbAdConfigChangeListener(AcbConfigChangeListener listener);

    void setUserInfo(AcbUserInfo userInfo);

    boolean exists(String... keys);

    boolean getBoolean(String... keys);

    Date getDate(String... keys);

    float getFloat(String... keys);

    int getInteger(String... keys);

    List<?> getList(String... keys);

    Map<String, ?> getMap(String... keys);

    String getString(String... keys);

    boolean optBoolean(boolean opt, String... keys);

    Date optDate(Date opt, String... keys);

    float optFloat(float opt, String... keys);

    int optInteger(int opt, String... keys);

    String optString(String opt, String... keys);

    Object getExtraData(String key);

    void putExtraData(String key, Object data);
}
