package net.vallara.ads.common.countrycode;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;

/**
 * The device's country code. Each read detects it again; when it differs from the last known code,
 * the interstitial and reward managers are told through a local broadcast.
 */
public class AcbCountryCodeManager {
    private static final String ACTION_COUNTRYCODE_CHANGED = "net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED";

    private static AcbCountryCodeManager instance;

    private String countryCode;

    public static synchronized AcbCountryCodeManager getInstance() {
        if (instance == null) {
            instance = new AcbCountryCodeManager();
        }
        return instance;
    }

    /**
     * Upper case, from the SIM, else the network, else the default locale; null when none has one.
     * The first code found is only recorded; a later, different one is recorded and broadcast.
     */
    public synchronized String getCountryCode() {
        Context context = AcbApplicationHelper.getContext();
        String code = detect(context);
        if (code != null && !code.equals(countryCode)) {
            boolean changed = countryCode != null;
            AcbLog.d("country code: " + countryCode + " -> " + code);
            countryCode = code;
            if (changed && context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_COUNTRYCODE_CHANGED));
            }
        }
        return countryCode;
    }

    private static String detect(Context context) {
        String code = null;
        TelephonyManager manager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            code = manager.getSimCountryIso();
            if (TextUtils.isEmpty(code)) {
                code = manager.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return TextUtils.isEmpty(code) ? null : code.toUpperCase(Locale.US);
    }
}
