package net.vallara.ads.common.utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Lookups in nested maps along a key path. The get* methods throw when the value has another type;
 * for a missing path the boolean and number getters throw too, while the Date, List, Map and String
 * getters return null. The opt* methods return the given default instead, also for a null map.
 * Numbers may be stored as Integer or Double, as JSON parsing leaves them.
 */
public class AcbMapUtils {

    private static Object find(Map<String, ?> map, String... keys) {
        Object value = map;
        for (String key : keys) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    private static <T> T get(Class<T> type, Map<String, ?> map, String... keys) {
        Object value = find(map, keys);
        if (value == null) {
            return null;
        }
        // JSON has no date type: a date is stored as milliseconds since the epoch.
        if (type == Date.class && value instanceof Number) {
            value = new Date(((Number) value).longValue());
        }
        if (!type.isInstance(value)) {
            throw new ClassCastException("value at " + java.util.Arrays.toString(keys) + " is a " + value.getClass().getSimpleName());
        }
        return type.cast(value);
    }

    public static boolean exists(Map<String, ?> map, String... keys) {
        return find(map, keys) != null;
    }

    private static <T> T require(Class<T> type, Map<String, ?> map, String... keys) {
        T value = get(type, map, keys);
        if (value == null) {
            throw new IllegalArgumentException("no value at " + java.util.Arrays.toString(keys));
        }
        return value;
    }

    public static boolean getBoolean(Map<String, ?> map, String... keys) {
        return require(Boolean.class, map, keys);
    }

    public static Date getDate(Map<String, ?> map, String... keys) {
        return get(Date.class, map, keys);
    }

    public static float getFloat(Map<String, ?> map, String... keys) {
        return require(Number.class, map, keys).floatValue();
    }

    public static int getInteger(Map<String, ?> map, String... keys) {
        return require(Number.class, map, keys).intValue();
    }

    public static List<?> getList(Map<String, ?> map, String... keys) {
        return get(List.class, map, keys);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ?> getMap(Map<String, ?> map, String... keys) {
        return get(Map.class, map, keys);
    }

    public static String getString(Map<String, ?> map, String... keys) {
        return get(String.class, map, keys);
    }

    public static boolean optBoolean(Map<String, ?> map, boolean defaultValue, String... keys) {
        try {
            return getBoolean(map, keys);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static Date optDate(Map<String, ?> map, Date defaultValue, String... keys) {
        try {
            Date value = getDate(map, keys);
            return value == null ? defaultValue : value;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static float optFloat(Map<String, ?> map, float defaultValue, String... keys) {
        try {
            return getFloat(map, keys);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static int optInteger(Map<String, ?> map, int defaultValue, String... keys) {
        try {
            return getInteger(map, keys);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static String optString(Map<String, ?> map, String defaultValue, String... keys) {
        try {
            String value = getString(map, keys);
            return value == null ? defaultValue : value;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
