// Stand-in for a vendor adapter this build does not bundle.
package net.vallara.ads.adadapter.NexageBannerAdapter;

import android.app.Application;

public class NexageBannerAdapter {
    public static void initializeSDK(Application application, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
