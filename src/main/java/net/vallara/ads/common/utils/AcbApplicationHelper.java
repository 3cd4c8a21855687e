package net.vallara.ads.common.utils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the Application given when the SDK starts, so every part of the SDK can reach a Context.
 */
public class AcbApplicationHelper {
    private static Application application;

    public static void init(Application application) {
        AcbApplicationHelper.application = application;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }
}
