/*
 * Wraps one private SharedPreferences file opened by name through the application Context; reads
 * return the stored value or the given default, and writes use apply, so memory changes at once
 * and disk is written in the background.
 */
package net.vallara.ads.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.ads.common.utils.AcbApplicationHelper;

/**
 * A named SharedPreferences file of the application.
 */
public class AcbPreferenceHelper {
    private final SharedPreferences preferences;

    private AcbPreferenceHelper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * AcbApplicationHelper.init must have run first, or getContext() returns null and this throws
     * NullPointerException.
     */
    public static AcbPreferenceHelper create(String fileName) {
        return new AcbPreferenceHelper(AcbApplicationHelper.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
