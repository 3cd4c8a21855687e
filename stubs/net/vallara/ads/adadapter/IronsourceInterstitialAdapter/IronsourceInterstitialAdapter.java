// Stand-in for a vendor adapter this build does not bundle.
package net.vallara.ads.adadapter.IronsourceInterstitialAdapter;

import android.app.Application;

public class IronsourceInterstitialAdapter {
    public static void initializeSDK(Application application, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
