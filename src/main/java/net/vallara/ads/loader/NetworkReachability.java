/*
 * Reports whether the device currently has a connected network, asking the system connectivity
 * service through the context the SDK stores.
 */
package net.vallara.ads.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.vallara.ads.common.utils.AcbApplicationHelper;

public class NetworkReachability {

    /**
     * True when the device has a connected network.
     */
    public static boolean isReachable() {
        ConnectivityManager manager = (ConnectivityManager) AcbApplicationHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as unreachable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
