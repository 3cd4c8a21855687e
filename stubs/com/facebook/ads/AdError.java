// Stand-in for Facebook Audience Network's AdError. check() decides every load: empty placement id ->
// INVALID_REQUEST (1011), no connected network -> NETWORK_ERROR (1000), id containing "nofill" -> NO_FILL (1001), else null (fills).
package com.facebook.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AdError {
    public static final AdError NETWORK_ERROR = new AdError(1000, "Network Error");
    public static final AdError NO_FILL = new AdError(1001, "No Fill");
    public static final AdError INVALID_REQUEST = new AdError(1011, "Invalid placement id");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + " " + errorMessage;
    }

    /**
     * Not part of the real AdError, where load results come from the network's servers; here only
     * the placement id and the device's connection decide, and nothing is sent.
     */
    static AdError check(Context context, String placementId) {
        if (placementId == null || placementId.isEmpty()) {
            return INVALID_REQUEST;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_ERROR;
        }
        return placementId.contains("nofill") ? NO_FILL : null;
    }
}
