// Stand-in for a vendor adapter this build does not bundle.
package net.vallara.ads.adadapter.ApplovinInterstitialAdapter;

import android.app.Application;

public class ApplovinInterstitialAdapter {
    public static void initializeSDK(Application application, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
