/*
 * Checks AcbNativeAd.loadResource with the icon and image flags. A LocalHttpServer serves both
 * files, the listener receives the ad itself, and the icon's bytes land unchanged at the
 * disk-cache path for its URL. An AcbNativeAdIconView filled from that URL then shows a bitmap
 * scaled to its 16 px target. A total of two server requests shows that the icon view reads the
 * cached file instead of downloading it again.
 */
package net.vallara.ads.base;

import static net.vallara.ads.base.NativeAdTestSupport.load;
import static net.vallara.ads.base.NativeAdTestSupport.png;
import static net.vallara.ads.base.NativeAdTestSupport.waitFor;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.android.gms.ads.formats.NativeAd;

import java.io.File;
import java.nio.file.Files;

import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.connection.LocalHttpServer;
import net.vallara.ads.common.utils.AcbError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcbNativeAdTest {

    @Test
    public void loadResourceDownloadsIconAndImageIntoTheDiskCacheForTheIconView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LocalHttpServer server = new LocalHttpServer()) {
            // A 64 px icon against a 16 px target makes the scaling visible in the final width
            // check.
            byte[] icon = png(64);
            server.respond("/res-1/icon.png", 200, icon).respond("/res-1/image.png", 200, png(32));
            NativeAd.setImageBaseUrl(server.url(""));
            AcbNativeAd ad = (AcbNativeAd) load("{\"name\": \"AdmobNative\", \"ids\": [\"res-1\"]}");
            // Holds the ad on success or the AcbError on failure, so one waitFor covers both
            // outcomes and assertSame tells them apart.
            final Object[] result = new Object[1];
            // A request made after a cancel is answered.
            ad.cancelLoadResource();
            // The two type flags are combined as a bit mask to ask for both resources in one call.
            ad.loadResource(AcbNativeAd.LOAD_RESOURCE_TYPE_ICON | AcbNativeAd.LOAD_RESOURCE_TYPE_IMAGE,
                    new AcbNativeAd.LoadResourceListener() {
                        @Override
                        public void onLoadSucc(AcbNativeAd acbNativeAd) {
                            result[0] = acbNativeAd;
                        }

                        @Override
                        public void onLoadFailed(AcbNativeAd acbNativeAd, AcbError error) {
                            result[0] = error;
                        }
                    });
            waitFor(() -> result[0] != null);

            assertSame(ad, result[0]);
            // The cached icon must match the served bytes exactly, not only exist.
            assertArrayEquals(icon, Files.readAllBytes(new File(AcbFileUtils.getDiskCachePath(context, ad.getIconUrl())).toPath()));
            assertTrue(new File(AcbFileUtils.getDiskCachePath(context, ad.getImageUrl())).exists());
            AcbNativeAdIconView iconView = new AcbNativeAdIconView(context);
            iconView.setTargetSizePX(16, 16);
            iconView.fillIconImageView(context, ad.getIconUrl());
            ImageView imageView = iconView.getImageView();
            waitFor(() -> imageView.getDrawable() != null);
            // The 64 px icon comes out 16 px wide, matching the target size set on the view.
            assertEquals(16, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
            // One request per resource from loadResource; the icon view gets its bitmap without a
            // third fetch.
            assertEquals(2, server.requests.size());
        } finally {
            // Resets the static base URL even when an assertion fails.
            NativeAd.setImageBaseUrl(null);
        }
    }
}
