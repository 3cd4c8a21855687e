package net.vallara.ads.expressad.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A call-to-action text that can flash: startAnimation() sweeps a light band across it once and,
 * with the bubble on, swells it and lets it settle. The listener hears the end of each run.
 */
public class FlashBubbleTextView extends TextView {
    static final long DURATION_MS = 800;
    private static final float BUBBLE_SCALE = 0.1f;

    public interface AnimationStateListener {
        void onAnimationEnd();
    }

    private final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean needBubble;
    private AnimationStateListener animationStateListener;
    private ValueAnimator animator;
    /**
     * How far the band has crossed the view, 0 to 1; negative while no flash runs.
     */
    private float flashProgress = -1f;

    public FlashBubbleTextView(Context context) {
        this(context, null);
    }

    public FlashBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        flashPaint.setColor(0x66FFFFFF);
    }

    public void setNeedBubble(boolean needBubble) {
        this.needBubble = needBubble;
    }

    public void setAnimationStateListener(AnimationStateListener listener) {
        this.animationStateListener = listener;
    }

    /**
     * Plays one flash; a run still going is ended first (and reported).
     */
    public void startAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flashProgress = animation.getAnimatedFraction();
                if (needBubble) {
                    float scale = 1f + BUBBLE_SCALE * (float) Math.sin(Math.PI * flashProgress);
                    setScaleX(scale);
                    setScaleY(scale);
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                flashProgress = -1f;
                setScaleX(1f);
                setScaleY(1f);
                invalidate();
                if (animationStateListener != null) {
                    animationStateListener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (flashProgress >= 0f) {
            float band = getHeight();
            float left = -band + (getWidth() + band) * flashProgress;
            canvas.drawRect(left, 0, left + band, getHeight(), flashPaint);
        }
    }
}
