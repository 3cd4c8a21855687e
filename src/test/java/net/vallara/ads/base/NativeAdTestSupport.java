/*
 * Shared helpers for the native ad tests. load builds a vendor config from a JSON string, creates
 * the adapter for it, and blocks until the completion callback has given an ad or an error.
 * waitFor polls a condition while draining the main looper, where the SDK's callbacks arrive.
 * container wires plain views into every slot of a container view, and text and png serve
 * assertions and server payloads.
 */
package net.vallara.ads.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbJsonParser;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: loads a native ad through its adapter and builds a container with every slot.
 */
public class NativeAdTestSupport {

    /**
     * Loads with the vendor entry given as JSON; returns the first ad or the AcbError.
     */
    public static Object load(String vendorJson) throws InterruptedException {
        // Runs on every load, so a test needs no other setup before calling it.
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        AcbVendorConfig config = AcbVendorConfig.createVendorConfig(AcbJsonParser.parseMap(
                new ByteArrayInputStream(vendorJson.getBytes(StandardCharsets.UTF_8))), "nativeTest", null);
        AcbAdAdapter adapter = AcbAdAdapter.createAdapter(RuntimeEnvironment.getApplication(), config);
        final Object[] result = new Object[1];
        // With no error the result is the list's first ad, so the callback needs at least one ad
        // in that case.
        adapter.setAdsOnCompletion((a, ads, error) -> result[0] = error != null ? error : ads.get(0));
        adapter.loadAd();
        waitFor(() -> result[0] != null);
        return result[0];
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep and a looper drain, about 5 s in all; the sleep lets
        // background threads make progress, and the idle runs whatever they posted to the main
        // thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that became true in the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    public static AcbNativeAdContainerView container(Context context) {
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(context);
        TextView title = new TextView(context), subtitle = new TextView(context), body = new TextView(context);
        Button action = new Button(context);
        AcbNativeAdIconView icon = new AcbNativeAdIconView(context);
        AcbNativeAdPrimaryView primary = new AcbNativeAdPrimaryView(context);
        FrameLayout choice = new FrameLayout(context);
        LinearLayout content = new LinearLayout(context);
        // All slots are children of one LinearLayout, which becomes the container's content view;
        // the slot setters then point at views already in that tree.
        for (View view : new View[] {title, subtitle, body, action, icon, primary, choice}) {
            content.addView(view);
        }
        container.addContentView(content);
        container.setAdTitleView(title);
        container.setAdSubTitleView(subtitle);
        container.setAdBodyView(body);
        container.setAdActionView(action);
        container.setAdIconView(icon);
        container.setAdPrimaryView(primary);
        container.setAdChoiceView(choice);
        return container;
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Encodes a blank size by size RGB image as PNG through ImageIO, giving bytes that decode into
     * a real bitmap.
     */
    public static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
