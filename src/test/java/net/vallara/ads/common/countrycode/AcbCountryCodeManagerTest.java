/*
 * Checks how AcbCountryCodeManager chooses its country code. A non-empty SIM country wins over the
 * network country, and the default locale is used when both are empty; the result is upper case.
 * The test also checks that each change of the resulting code sends exactly one local broadcast,
 * and that a repeated read of an unchanged code sends none.
 */
package net.vallara.ads.common.countrycode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

import net.vallara.ads.common.utils.AcbApplicationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AcbCountryCodeManagerTest {

    @Test
    public void changedCountryIsBroadcastOnce() {
        Application application = RuntimeEnvironment.getApplication();
        AcbApplicationHelper.init(application);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE));
        AcbCountryCodeManager manager = AcbCountryCodeManager.getInstance();
        telephony.setSimCountryIso("");
        telephony.setNetworkCountryIso("fr");
        assertEquals("FR", manager.getCountryCode());
        // Delivers anything the first lookup queued on the main looper before the receiver is
        // registered, so it is not counted below.
        shadowOf(Looper.getMainLooper()).idle();

        // A one-element array, because the anonymous receiver cannot assign a captured local.
        final int[] received = new int[1];
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter("net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED"));
        // The SIM is now "de" while the network is still "fr"; getting DE shows that the SIM is
        // preferred.
        telephony.setSimCountryIso("de");
        assertEquals("DE", manager.getCountryCode());
        // A second read of the same country must not broadcast again, so the count below stays at
        // 1.
        assertEquals("DE", manager.getCountryCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received[0]);

        telephony.setSimCountryIso("");
        telephony.setNetworkCountryIso("");
        // The expected value uses Locale.US for upper-casing, so the comparison does not depend on
        // the default locale's case rules.
        assertEquals(Locale.getDefault().getCountry().toUpperCase(Locale.US), manager.getCountryCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received[0]);
    }
}
