package net.vallara.ads.expressad.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FlashBubbleTextViewTest {
    private final FlashBubbleTextView view = new FlashBubbleTextView(RuntimeEnvironment.getApplication());
    private int ends;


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
    public void eachRunReportsItsEndAndOnlyTheBubbleSwells() {
        view.setAnimationStateListener(() -> ends++);
        view.startAnimation();
        advance(400);
        assertEquals(1f, view.getScaleX(), 0f);
        assertEquals(0, ends);
        advance(500);
        assertEquals(1, ends);

        view.setNeedBubble(true);
        view.startAnimation();
        advance(400);
        assertTrue(view.getScaleX() > 1f);
        advance(500);
        assertEquals(2, ends);
        assertEquals(1f, view.getScaleX(), 0f);
    }
}
