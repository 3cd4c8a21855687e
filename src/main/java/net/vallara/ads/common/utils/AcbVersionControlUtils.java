/*
 * Reads the app's version code and name from PackageManager and tracks upgrades across launches.
 * initLaunchInfo loads the last recorded version code from SharedPreferences and records the
 * current one when it is higher. It keeps both codes in static fields that
 * isFirstLaunchSinceUpgrade compares, so initLaunchInfo must run first in each process.
 */
package net.vallara.ads.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public class AcbVersionControlUtils {
    public static final String KEY_PREF_LAST_APP_VERSION = "acb.ge.app.last_version_code";

    private static int lastVersionCode;
    private static int currentVersionCode;

    public static int getAppVersionCode() {
        return getAppVersionCode(AcbApplicationHelper.getContext());
    }

    public static int getAppVersionCode(Context context) {
        // A result of -1 means there was no context or the package info was not found.
        int versionCode = -1;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return versionCode;
    }

    public static String getAppVersionName() {
        return getAppVersionName(AcbApplicationHelper.getContext());
    }

    public static String getAppVersionName(Context context) {
        if (context == null) {
            return null;
        }

        PackageManager pm = context.getPackageManager();
        String versionName = null;
        try {
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            // An empty version name is reported as null too.
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            }
            versionName = null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static String getOSVersionCode() {
        return Build.VERSION.RELEASE;
    }

    public static void initLaunchInfo(Context context) {
        // The preferences file name is built from Utils.getProcessName(context) plus a fixed
        // suffix.
        SharedPreferences sp = context.getSharedPreferences(Utils.getProcessName(context) + "_ge_launch_info", Context.MODE_PRIVATE);
        // A missing value reads as 0, so on a fresh install any real version code counts as an
        // upgrade.
        lastVersionCode = sp.getInt(KEY_PREF_LAST_APP_VERSION, 0);
        currentVersionCode = getAppVersionCode(context);
        // The stored code is only ever raised: after a downgrade the higher value is kept, and a
        // -1 from a failed lookup is never written.
        if (currentVersionCode > lastVersionCode) {
            sp.edit().putInt(KEY_PREF_LAST_APP_VERSION, currentVersionCode).apply();
        }
    }

    /**
     * Before initLaunchInfo runs, both fields are 0, so this returns false. For example, a stored
     * 12 and a current 13 give true for the rest of that process.
     */
    public static boolean isFirstLaunchSinceUpgrade() {
        return currentVersionCode > lastVersionCode;
    }
}
