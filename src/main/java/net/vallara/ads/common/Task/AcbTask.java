/*
 * A task moves through AcbTaskOperationStatus and is tied to one executor, which it joins as an
 * owner on construction or setExecutor and leaves through leave(). Starting a task starts its
 * executor at most once; success, failure or cancel all end in leave(), which drops ownership and
 * detaches the task from its dispatcher.
 */
package net.vallara.ads.common.Task;

import net.vallara.ads.common.utils.AcbError;

/**
 * A unit of work run by an AcbTaskDispatcher. Equal tasks share one executor; a task leaves its
 * dispatcher when it succeeds, fails or is cancelled.
 */
public abstract class AcbTask {
    AcbTaskDispatcher dispatcher;
    protected AcbTaskExecutor executor;
    private Object tag;
    private AcbTaskOperationStatus status = AcbTaskOperationStatus.INIT;

    protected AcbTask(AcbTaskExecutor executor) {
        // The executor must be non-null, since setExecutor calls addOwner on it.
        setExecutor(executor);
    }

    public boolean isEqualToTask(AcbTask task) {
        return this == task;
    }

    AcbTaskExecutor getExecutor() {
        return executor;
    }

    void setExecutor(AcbTaskExecutor executor) {
        if (this.executor != null) {
            // Leaving the old executor may cancel its work if this task was its last owner after
            // it started.
            this.executor.removeOwner(this);
        }
        this.executor = executor;
        executor.addOwner(this);
    }

    void start() {
        // Only a fresh task starts; a second start, or a start after cancel, does nothing.
        if (status == AcbTaskOperationStatus.INIT) {
            status = AcbTaskOperationStatus.RUNNING;
            executor.start();
        }
    }

    public void cancel() {
        if (status == AcbTaskOperationStatus.INIT || status == AcbTaskOperationStatus.RUNNING) {
            status = AcbTaskOperationStatus.CANCELED;
        }
        leave();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    protected void executeSuccess() {
        status = AcbTaskOperationStatus.SUCCESS;
        leave();
    }

    protected void executeFailed(AcbError error) {
        status = AcbTaskOperationStatus.FAILED;
        leave();
    }

    private void leave() {
        executor.removeOwner(this);
        if (dispatcher != null) {
            AcbTaskDispatcher owner = dispatcher;
            // The field is cleared before removeTask so a re-entrant leave finds no dispatcher and
            // cannot remove the task twice.
            dispatcher = null;
            owner.removeTask(this);
        }
    }
}
