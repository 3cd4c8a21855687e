/*
 * Serves a small key-value store over ContentResolver.call. Each config name maps to its own
 * private SharedPreferences file, and the get and put methods move whole Bundles of int, long and
 * String values in and out of it. The query, insert, update and delete entry points do nothing, so
 * call is the only way to reach the data.
 */
package net.vallara.goldeneye.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

/**
 * Holds the stored values of every config name in the main process, so that all processes of the
 * app share one store. ConfigStore reaches it through ContentResolver.call with the config name as
 * argument: "get" returns the stored values, "put" stores the given ones (a null String removes
 * one) and announces the change under getContentUri.
 */
public class AcbAdConfigProvider extends ContentProvider {
    static final String METHOD_GET = "get";
    static final String METHOD_PUT = "put";

    public static Uri getContentUri(Context context) {
        // The authority is the app's package name with a fixed suffix, so each app reaches its own
        // provider.
        return Uri.parse("content://" + context.getPackageName() + ".goldeneye.config");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String configName, Bundle extras) {
        SharedPreferences preferences = getContext().getSharedPreferences("goldeneye_config_" + configName, Context.MODE_PRIVATE);
        Bundle result = new Bundle();
        if (METHOD_GET.equals(method)) {
            // Ints and longs keep their types and everything else is read as a String; put writes
            // no other types, so these three cover what it stores.
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    result.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    result.putLong(entry.getKey(), (Long) value);
                } else {
                    result.putString(entry.getKey(), (String) value);
                }
            }
        } else if (METHOD_PUT.equals(method)) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else {
                    editor.putString(key, (String) value);
                }
            }
            // apply makes the new values visible to the next get at once and writes the file in
            // the background.
            editor.apply();
            // The change URI ends with the config name, so a config named main is announced under
            // the content URI plus /main.
            getContext().getContentResolver().notifyChange(Uri.withAppendedPath(getContentUri(getContext()), configName), null);
        }
        // put and any unknown method return an empty Bundle.
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
