package net.vallara.ads.common.Task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.utils.AcbError;

/**
 * The work behind one or more equal tasks. It starts once, when its first task starts, and its
 * result reaches every task that still owns it.
 */
public abstract class AcbTaskExecutor {
    protected boolean completed;
    private boolean started;
    private final List<AcbTask> owners = new ArrayList<>();

    void addOwner(AcbTask task) {
        if (!owners.contains(task)) {
            owners.add(task);
        }
    }

    /**
     * Stops the work once its last task has left it.
     */
    void removeOwner(AcbTask task) {
        owners.remove(task);
        if (owners.isEmpty() && started && !completed) {
            cancel();
        }
    }

    void start() {
        if (!started) {
            started = true;
            onStart();
        }
    }

    protected abstract void onStart();

    protected void cancel() {
        completed = true;
    }

    protected void onSuccess() {
        completed = true;
        for (AcbTask task : new ArrayList<>(owners)) {
            task.executeSuccess();
        }
    }

    protected void onFailed(AcbError error) {
        completed = true;
        for (AcbTask task : new ArrayList<>(owners)) {
            task.executeFailed(error);
        }
    }

    /**
     * Progress from 0 to 1 while the work runs. Nothing in the SDK shows it, so it is not passed on.
     */
    protected void onProgress(float percent) {
    }
}
