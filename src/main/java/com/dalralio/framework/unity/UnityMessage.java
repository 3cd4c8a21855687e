package com.dalralio.framework.unity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to the game: UnitySendMessage(KS.DALRALIO_UNITY_OBJECT, name, json), where the JSON object
 * holds the name under KS.CALL_BACK_ID_KEY and every value put.
 */
public class UnityMessage {
    private final String name;
    private final JSONObject json = new JSONObject();

    public UnityMessage(String name) {
        this.name = name;
        put(KS.CALL_BACK_ID_KEY, name);
    }

    public UnityMessage put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(KS.TAG, "bad message key " + key, e);
        }
        return this;
    }

    public void send() {
        try {
            Class.forName(UnityReflection.UNITY_PLAYER).getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, KS.DALRALIO_UNITY_OBJECT, name, json.toString());
        } catch (ReflectiveOperationException e) {
            Log.e(KS.TAG, "cannot send " + name + " to Unity", e);
        }
    }
}
