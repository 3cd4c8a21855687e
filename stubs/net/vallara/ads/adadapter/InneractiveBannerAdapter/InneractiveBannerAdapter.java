// Stand-in for a vendor adapter this build does not bundle.
package net.vallara.ads.adadapter.InneractiveBannerAdapter;

import android.app.Application;

public class InneractiveBannerAdapter {
    public static void initializeSDK(Application application, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
