package com.dalralio.framework.unity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON object string that Unity passes to a KS method. A missing key reads as "", 0 or false; a
 * string that is not a JSON object reads as an empty object.
 */
public class UnityParams {
    private final JSONObject json;

    private UnityParams(JSONObject json) {
        this.json = json;
    }

    public static UnityParams parse(String params) {
        try {
            return new UnityParams(new JSONObject(params));
        } catch (JSONException | NullPointerException e) {
            return new UnityParams(new JSONObject());
        }
    }

    public String getString(String key) {
        return json.optString(key);
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key);
    }
}
