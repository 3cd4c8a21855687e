// Stand-in for a vendor adapter this build does not bundle.
package net.vallara.ads.adadapter.PubnativeNativeAdapter;

import android.app.Application;

public class PubnativeNativeAdapter {
    public static void initializeSDK(Application application, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
