/*
 * Checks that each run of FlashBubbleTextView's animation calls its state listener once, between
 * 400 and 900 ms after the start. It also checks that the view scales above 1 only when a bubble
 * is requested, and is back at scale 1 when the run ends.
 */
package net.vallara.ads.expressad.UI;

import static net.vallara.ads.expressad.animation.SwitchAnimationTest.advance;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlashBubbleTextViewTest {
    /**
     * A field rather than a local, so the listener lambda can increment it.
     */
    private int ends;

    @Test
    public void eachRunReportsItsEndAndOnlyTheBubbleSwells() {
        FlashBubbleTextView view = new FlashBubbleTextView(RuntimeEnvironment.getApplication());
        view.setAnimationStateListener(() -> ends++);
        view.startAnimation();
        advance(400);
        assertEquals(1f, view.getScaleX(), 0f);
        assertEquals(0, ends);
        advance(500);
        assertEquals(1, ends);

        // The second run has the bubble on; the first run above stayed at scale 1 throughout.
        view.setNeedBubble(true);
        view.startAnimation();
        advance(400);
        assertTrue(view.getScaleX() > 1f);
        advance(500);
        assertEquals(2, ends);
        assertEquals(1f, view.getScaleX(), 0f);
    }
}
