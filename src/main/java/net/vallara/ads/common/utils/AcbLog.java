/*
 * Passes log calls to android.util.Log only when logging is enabled. By default, logging is on
 * only when the app's signing certificate has an issuer containing "Android Debug", meaning a
 * debug-signed build, and that check is cached once it succeeds. setEnabled can override the
 * default, but only in such debug-signed builds.
 */
package net.vallara.ads.common.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AcbLog {
    /**
     * debugChecked records that a certificate check completed, and debugging holds its outcome.
     */
    private static boolean debugChecked = false;
    private static boolean debugging = false;
    /**
     * NOT_SET defers to isDebugging, while ENABLED and DISABLED override it.
     */
    private static LogEnforceState enforceState = LogEnforceState.NOT_SET;

    private enum LogEnforceState {
        NOT_SET, ENABLED, DISABLED
    }

    private static void printLog(int priority, String tag, String message) {
        if (!isEnabled()) {
            return;
        }

        Log.println(priority, tag, message);
    }

    public static void d(String tag, String message) {
        printLog(Log.DEBUG, tag, message);
    }

    /**
     * The overloads without a tag log under "DefaultTag".
     */
    public static void d(String message) {
        printLog(Log.DEBUG, "DefaultTag", message);
    }

    public static void e(String tag, String message) {
        printLog(Log.ERROR, tag, message);
    }

    public static void e(String message) {
        printLog(Log.ERROR, "DefaultTag", message);
    }

    public static void i(String tag, String message) {
        printLog(Log.INFO, tag, message);
    }

    public static void i(String message) {
        printLog(Log.INFO, "DefaultTag", message);
    }

    public static boolean isDebugging() {

        if (debugChecked) {
            return debugging;
        }
        try {
            PackageManager pm = AcbApplicationHelper.getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(AcbApplicationHelper.getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is inspected.
            byte[] cert = pi.signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            String certDN = c.getIssuerDN().toString();
            if (certDN.contains("Android Debug")) {
                debugging = true;
            }
            // This is set only on success. After an exception nothing is cached, so the next call
            // checks again, and false is returned in the meantime.
            debugChecked = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return debugging;
    }

    public static boolean isEnabled() {
        if (enforceState == LogEnforceState.NOT_SET) {
            return isDebugging();
        } else {
            return (enforceState == LogEnforceState.ENABLED);
        }
    }

    /**
     * The call is ignored unless the app is debug-signed, so a release-signed build keeps logging
     * off no matter what is passed.
     */
    public static void setEnabled(boolean enabled) {
        if (isDebugging()) {
            enforceState = enabled ? LogEnforceState.ENABLED : LogEnforceState.DISABLED;
        }
    }

    public static void v(String tag, String message) {
        printLog(Log.VERBOSE, tag, message);
    }

    public static void v(String message) {
        printLog(Log.VERBOSE, "DefaultTag", message);
    }

    public static void w(String message) {
        printLog(Log.WARN, "DefaultTag", message);
    }

    public static void w(String tag, String message) {
        printLog(Log.WARN, tag, message);
    }
}
