// Stand-in for Google Mobile Ads' AdRequest; targeting is ignored. loadError(context, adUnitId) decides every load:
// empty id -> INVALID_REQUEST, no connected network -> NETWORK_ERROR, id containing "nofill" -> NO_FILL, else -1 (fills).
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static int loadError(Context context, String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return ERROR_CODE_INVALID_REQUEST;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ERROR_CODE_NETWORK_ERROR;
        }
        return adUnitId.contains("nofill") ? ERROR_CODE_NO_FILL : -1;
    }

    public static class Builder {
        public Builder setContentUrl(String contentUrl) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
