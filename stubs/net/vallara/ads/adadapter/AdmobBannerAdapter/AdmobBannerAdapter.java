// Stand-in for a vendor adapter this build does not bundle.
package net.vallara.ads.adadapter.AdmobBannerAdapter;

import android.app.Application;

public class AdmobBannerAdapter {
    public static void initializeSDK(Application application, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
