// Stand-in for a vendor adapter this build does not bundle.
package net.vallara.ads.adadapter.AdcolonyRewardedVideoAdapter;

import android.app.Application;

public class AdcolonyRewardedVideoAdapter {
    public static void initializeSDK(Application application, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
