/*
 * Checks that the AdmobNative adapter, loaded from a JSON vendor entry through
 * NativeAdTestSupport.load, fills an AcbNativeAdContainerView. The content view ends up inside the
 * vendor's content or app-install ad view, the text slots get strings built from the ad id, the
 * primary slot gets a MediaView or the plain image view, and the corner view follows
 * cornerShowMode. Each filled ad is then tapped once through assertOneClick. A third test checks
 * that failed loads come back as AcbError codes instead of ads.
 */
package net.vallara.ads.adadapter.AdmobNativeAdapter;

import static net.vallara.ads.base.NativeAdTestSupport.container;
import static net.vallara.ads.base.NativeAdTestSupport.load;
import static net.vallara.ads.base.NativeAdTestSupport.text;
import static net.vallara.ads.base.NativeAdTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.common.utils.AcbError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdmobNativeAdapterTest {

    @Test
    public void contentAdFillsTheContainerWithItsMediaViewAndCorner() throws Exception {
        // With id content-1 the test expects a content ad, and primaryViewOption mediaView makes
        // the primary slot hold a MediaView rather than the normal image view.
        AcbNativeAd ad = (AcbNativeAd) load("{\"name\": \"AdmobNative\", \"ids\": [\"content-1\"],"
                + " \"policy\": {\"cornerShowMode\": \"allshow\"}, \"specialConfig\": {\"primaryViewOption\": \"mediaView\"}}");
        AcbNativeAdContainerView container = container(RuntimeEnvironment.getApplication());
        container.fillNativeAd(ad);

        assertTrue(container.getContentView().getParent() instanceof NativeContentAdView);
        assertEquals("Ad content-1", text(container.getAdTitleView()));
        assertEquals("About content-1", text(container.getAdBodyView()));
        assertEquals("Open content-1", text(container.getAdActionView()));
        assertTrue(container.getAdPrimaryView().getChildAt(0) instanceof MediaView);
        assertSame(container, container.getAdCornerView().getParent());
        // For this ad the choice slot is expected to be left INVISIBLE, while the Facebook test
        // expects it VISIBLE.
        assertEquals(View.INVISIBLE, container.getAdChoiceView().getVisibility());
        assertOneClick(ad, container.getAdTitleView());
    }

    @Test
    public void appInstallAdBindsTheImageViewAndHidesTheCornerByPolicy() throws Exception {
        AcbNativeAd ad = (AcbNativeAd) load("{\"name\": \"AdmobNative\", \"ids\": [\"app-1\"],"
                + " \"policy\": {\"cornerShowMode\": \"hide\"}}");
        AcbNativeAdContainerView container = container(RuntimeEnvironment.getApplication());
        container.fillNativeAd(ad);

        assertTrue(container.getContentView().getParent() instanceof NativeAppInstallAdView);
        assertEquals("Ad app-1", text(container.getAdTitleView()));
        // Without the mediaView option the primary slot's first child is its own normal image
        // view.
        assertSame(container.getAdPrimaryView().getNormalImageView(), container.getAdPrimaryView().getChildAt(0));
        // With cornerShowMode hide no corner view is added at all, so the getter gives null rather
        // than a hidden view.
        assertNull(container.getAdCornerView());
        assertOneClick(ad, container.getAdActionView());
    }

    @Test
    public void failuresBecomeAcbErrors() throws Exception {
        // load returns the AcbError itself when loading fails: code 3 is expected for the nofill-1
        // id and 12 for an entry with no ids.
        assertEquals(3, ((AcbError) load("{\"name\": \"AdmobNative\", \"ids\": [\"nofill-1\"]}")).getCode());
        assertEquals(12, ((AcbError) load("{\"name\": \"AdmobNative\"}")).getCode());
    }

    /**
     * Waits until at least one click arrives and then runs the main looper once more, so a second
     * callback still pending would be counted; the click count must then be exactly one.
     */
    private static void assertOneClick(AcbNativeAd ad, View view) throws InterruptedException {
        final int[] clicks = new int[1];
        ad.setNativeClickListener(clicked -> clicks[0]++);
        view.performClick();
        waitFor(() -> clicks[0] > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
    }
}
