// Stand-in for a vendor adapter this build does not bundle.
package net.vallara.ads.adadapter.OpenxBannerAdapter;

import android.app.Application;

public class OpenxBannerAdapter {
    public static void initializeSDK(Application application, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
