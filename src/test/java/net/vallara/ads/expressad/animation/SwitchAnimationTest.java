/*
 * Checks every SwitchAnimationStyle on two plain views inside a laid-out AcbExpressAdView.
 * SwitchStyle1 cross-fades in place; every other style slides the new view in from the right while
 * the old one moves left by the container's width. Each style calls its completion callback after
 * 250 ms but within 550 ms and leaves the new view fully visible at its position. advance is
 * shared with other animation tests.
 */
package net.vallara.ads.expressad.animation;

import static org.junit.Assert.*;

import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.vallara.ads.expressad.AcbExpressAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SwitchAnimationTest {

    /**
     * Frames run only as the clock is advanced here, so a run can be seen half way.
     */
    public static void advance(long millis) {
        // With the choreographer paused, frames follow the shadow clock, which moves forward 10 ms
        // per step: advance(250) runs 25 steps.
        ShadowChoreographer.setPaused(true);
        for (long t = 0; t < millis; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void styleOneCrossFadesAndStyleTwoSlidesThenEachCompletes() {
        for (SwitchAnimationStyle style : SwitchAnimationStyle.values()) {
            AcbExpressAdView expressAdView = new AcbExpressAdView(RuntimeEnvironment.getApplication(), "Express");
            View last = new View(RuntimeEnvironment.getApplication());
            View current = new View(RuntimeEnvironment.getApplication());
            AtomicBoolean completed = new AtomicBoolean();
            // The 400-pixel width is the slide distance, so the old view of a sliding style ends
            // at -400.
            expressAdView.layout(0, 0, 400, 200);
            style.startSwitchAdAnimation(expressAdView, last, current, () -> completed.set(true));
            advance(250);
            assertFalse(completed.get());
            // Half way through, a fading style has lowered the new view's alpha but not moved it,
            // while a sliding style has moved it but left its alpha at 1.
            boolean fades = style == SwitchAnimationStyle.SwitchStyle1;
            assertEquals(fades, current.getAlpha() < 1f);
            assertEquals(!fades, current.getTranslationX() > 0f);
            advance(300);
            assertTrue(completed.get());
            assertEquals(1f, current.getAlpha(), 0f);
            assertEquals(0f, current.getTranslationX(), 0f);
            // When the run ends, a fade leaves the old view transparent but in place, and a slide
            // leaves it opaque but shifted out.
            assertEquals(fades ? 0f : 1f, last.getAlpha(), 0f);
            assertEquals(fades ? 0f : -400f, last.getTranslationX(), 0f);
        }
    }
}
