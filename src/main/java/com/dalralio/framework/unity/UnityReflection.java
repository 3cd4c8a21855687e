package com.dalralio.framework.unity;

import android.app.Activity;

/**
 * Reaches Unity's player by reflection, so the SDK builds without Unity's classes.
 */
public class UnityReflection {
    static final String UNITY_PLAYER = "com.unity3d.player.UnityPlayer";

    /**
     * UnityPlayer.currentActivity, or null when Unity is not there.
     */
    public static Activity GetUnityActivity() {
        try {
            return (Activity) Class.forName(UNITY_PLAYER).getField("currentActivity").get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
