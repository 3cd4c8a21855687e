package net.vallara.ads.expressad.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.vallara.ads.expressad.AcbExpressAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SwitchAnimationTest {
    private final AcbExpressAdView expressAdView = new AcbExpressAdView(RuntimeEnvironment.getApplication(), "Express");
    private final View lastView = new View(RuntimeEnvironment.getApplication());
    private final View currentView = new View(RuntimeEnvironment.getApplication());
    private final AtomicBoolean completed = new AtomicBoolean();

    private void runHalfThenAll(SwitchAnimationStyle style) {
        expressAdView.layout(0, 0, 400, 200);
        style.startSwitchAdAnimation(expressAdView, lastView, currentView, () -> completed.set(true));
        advance(250);
        assertFalse(completed.get());
    }


    @Before
    public void pauseFrames() {
        // Frames then run only as the clock is advanced, so a run can be seen half way.
        ShadowChoreographer.setPaused(true);
    }

    static void advance(long millis) {
        for (long t = 0; t < millis; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void styleOneCrossFades() {
        runHalfThenAll(SwitchAnimationStyle.SwitchStyle1);
        assertTrue(currentView.getAlpha() > 0f && currentView.getAlpha() < 1f);
        assertEquals(0f, currentView.getTranslationX(), 0f);
        advance(300);
        assertTrue(completed.get());
        assertEquals(1f, currentView.getAlpha(), 0f);
        assertEquals(0f, lastView.getAlpha(), 0f);
    }

    @Test
    public void styleTwoSlidesFromTheRight() {
        runHalfThenAll(SwitchAnimationStyle.SwitchStyle2);
        assertTrue(currentView.getTranslationX() > 0f && currentView.getTranslationX() < 400f);
        assertEquals(1f, currentView.getAlpha(), 0f);
        advance(300);
        assertTrue(completed.get());
        assertEquals(0f, currentView.getTranslationX(), 0f);
        assertEquals(-400f, lastView.getTranslationX(), 0f);
    }
}
