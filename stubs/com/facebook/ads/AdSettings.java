// Stand-in for Facebook Audience Network's AdSettings: test devices only matter to the real network, so this only logs.
package com.facebook.ads;

import android.util.Log;

public class AdSettings {
    public static void addTestDevice(String deviceId) {
        Log.i("AdSettings", "addTestDevice " + deviceId);
    }
}
