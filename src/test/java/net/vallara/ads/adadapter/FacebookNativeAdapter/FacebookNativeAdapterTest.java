/*
 * Loads a FacebookNative ad with the static image base URL pointed at a LocalHttpServer that
 * serves an 8 px PNG as the icon. It fills a container and checks the text slots, the MediaView in
 * the primary slot, the visible AdChoicesView and the corner view. It then waits for the icon to
 * download and checks that tapping the sub-title reports a click. The finally block sets the base
 * URL back to null, so later tests do not reach the closed server.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import static net.vallara.ads.base.NativeAdTestSupport.container;
import static net.vallara.ads.base.NativeAdTestSupport.load;
import static net.vallara.ads.base.NativeAdTestSupport.png;
import static net.vallara.ads.base.NativeAdTestSupport.text;
import static net.vallara.ads.base.NativeAdTestSupport.waitFor;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.common.connection.LocalHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookNativeAdapterTest {

    @Test
    public void adFillsTheContainerDownloadsItsIconAndReportsClicks() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The icon path is built from the ad id; png(8) gives real PNG bytes, so the download
            // can be decoded into a drawable.
            server.respond("/fb-1/icon.png", 200, png(8));
            // url("") is the server root; the ad's image URLs are built on it.
            NativeAd.setImageBaseUrl(server.url(""));
            AcbNativeAd ad = (AcbNativeAd) load("{\"name\": \"FacebookNative\", \"ids\": [\"fb-1\"],"
                    + " \"policy\": {\"cornerShowMode\": \"allshow\"}}");
            AcbNativeAdContainerView container = container(RuntimeEnvironment.getApplication());
            container.fillNativeAd(ad);

            assertEquals("Ad fb-1", text(container.getAdTitleView()));
            assertEquals("From fb-1", text(container.getAdSubTitleView()));
            assertEquals("About fb-1", text(container.getAdBodyView()));
            assertEquals("Open fb-1", text(container.getAdActionView()));
            assertTrue(container.getAdPrimaryView().getChildAt(0) instanceof MediaView);
            assertEquals(View.VISIBLE, container.getAdChoiceView().getVisibility());
            assertTrue(container.getAdChoiceView().getChildAt(0) instanceof AdChoicesView);
            assertSame(container, container.getAdCornerView().getParent());
            ImageView icon = container.getAdIconView().getImageView();
            // The icon arrives asynchronously; waitFor keeps running the main looper until the
            // drawable is set, for about 5 s at most.
            waitFor(() -> icon.getDrawable() != null);

            final int[] clicks = new int[1];
            ad.setNativeClickListener(clicked -> clicks[0]++);
            // The sub-title slot is also expected to report a click when tapped.
            container.getAdSubTitleView().performClick();
            // Waits for exactly one click; a second report arriving in the same round would time
            // out the wait.
            waitFor(() -> clicks[0] == 1);
        } finally {
            // The base URL is static state shared with every other test in the JVM.
            NativeAd.setImageBaseUrl(null);
        }
    }
}
