// Stand-in for a vendor adapter this build does not bundle.
package net.vallara.ads.adadapter.UnityRewardedVideoAdapter;

import android.app.Application;

public class UnityRewardedVideoAdapter {
    public static void initializeSDK(Application application, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
