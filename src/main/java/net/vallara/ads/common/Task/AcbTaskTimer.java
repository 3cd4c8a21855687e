/*
 * Posts a task once or repeatedly on an android.os.Handler created on the calling thread, which
 * must therefore have a Looper. Each start cancels any earlier run. cancel both removes the posted
 * callback and sets a flag, so a run already taken from the queue does nothing.
 */
package net.vallara.ads.common.Task;

import android.os.Handler;

public class AcbTaskTimer {
    private Handler handler;
    private Runnable runnable;
    private long period;
    private long delay;
    private boolean repeat;
    private boolean cancelled;

    private void startTimer(final int delay, int period, final boolean repeat, Handler handler, final Runnable task) {
        // A run still pending from an earlier start is dropped, so only the new one runs.
        cancel();
        this.period = period;
        this.delay = delay;
        this.repeat = repeat;
        this.handler = handler;
        cancelled = false;
        runnable = new Runnable() {

            @Override
            public void run() {
                // After each run the task is re-posted with the period until cancel. The check
                // also skips a run that was already queued when cancel took effect.
                if (!cancelled && runnable != null) {
                    task.run();
                    if (AcbTaskTimer.this.repeat) {
                        AcbTaskTimer.this.handler.postDelayed(runnable, AcbTaskTimer.this.period);
                    }

                }
            }
        };
        this.handler.postDelayed(runnable, delay);
    }

    public void cancel() {
        cancelled = true;
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        runnable = null;
    }

    public long getDelay() {
        return delay;
    }

    public long getPeriod() {
        return period;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void runAsync(Runnable task) {
        startTimer(0, 0, false, new Handler(), task);
    }

    /**
     * delay and period are in milliseconds, as postDelayed takes them.
     */
    public void runAsync(Runnable task, int delay) {
        startTimer(delay, 0, false, new Handler(), task);
    }

    public void schedule(int period, Runnable task, int delay) {
        startTimer(delay, period, true, new Handler(), task);
    }
}
