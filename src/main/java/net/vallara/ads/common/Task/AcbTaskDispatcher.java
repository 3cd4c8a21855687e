/*
 * Runs tasks in groups, with a cap on how many groups run at once. addTask either joins a task to
 * a running group whose first task it equals, or files it into a waiting group. startPendingTasks
 * moves waiting groups, in order, into the work list and starts their tasks while the cap and the
 * pause flag allow. removeTask drops a task, deletes its group once it is empty, and posts a fresh
 * dispatch through an AcbTaskTimer. Tag lookups and counts scan both lists, running groups first.
 */
package net.vallara.ads.common.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vallara.ads.common.utils.AcbLog;

public class AcbTaskDispatcher {
    /**
     * Groups currently running; size caps how many groups are here, not how many tasks.
     */
    private List<List<AcbTask>> workList;
    /**
     * Groups not yet started, in the order startPendingTasks takes them from index 0.
     */
    private List<List<AcbTask>> waitList;
    private boolean paused;

    /**
     * Holds the last dispatch posted by removeTask, so a newer removal can cancel it before
     * posting its own.
     */
    private AcbTaskTimer timer;

    private int size;
    private boolean autoDispatch;

    public AcbTaskDispatcher() {
        this(10);
    }


    public AcbTaskDispatcher(int size) {
        this(size, true);
    }

    /**
     * With autoDispatch false, adding a task or changing the size starts nothing, but resume and
     * removeTask still call startPendingTasks directly.
     */
    public AcbTaskDispatcher(int size, boolean autoDispatch) {
        this.size = size;
        workList = new ArrayList<>(size);
        waitList = new ArrayList<>();
        this.autoDispatch = autoDispatch;
    }

    private void dispatchIfAuto() {
        if (autoDispatch) {
            startPendingTasks();
        }
    }

    /**
     * Removes only the first group's occurrence and drops that group once it is empty, so no empty
     * group keeps a work slot; returns whether the task was found.
     */
    private boolean removeFromList(AcbTask task, List<List<AcbTask>> list) {
        boolean result = false;
        List<AcbTask> foundGroup = null;
        for (List<AcbTask> group : list) {
            if (group.contains(task)) {
                group.remove(task);
                result = true;
                foundGroup = group;
                break;
            }
        }
        if (result) {
            if (foundGroup.isEmpty()) {
                list.remove(foundGroup);
            }
        }
        return result;
    }

    // Joins the task to the group whose first task is equal to it; returns the group index or -1.
    private int addToMatchingList(AcbTask task, List<List<AcbTask>> list) {
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            List<AcbTask> group = list.get(i);
            if (!group.isEmpty()) {
                AcbTask firstTask = group.get(0);
                if (task.isEqualToTask(firstTask)) {
                    // The joining task reuses the executor of the group's first task, so equal
                    // tasks share one executor.
                    task.setExecutor(firstTask.getExecutor());
                    index = i;
                    group.add(task);
                    break;
                }
            }
        }
        return index;
    }

    public void addTask(AcbTask task) {
        addTask(task, false);
    }

    public void addTask(AcbTask task, boolean topPriority) {
        if (task == null) {
            return;
        }
        task.dispatcher = this;
        // A task matching a running group joins it here without being started and without a
        // dispatch pass.
        if (addToMatchingList(task, workList) >= 0) {
            return;
        } else {
            int index = addToMatchingList(task, waitList);
            if (index < 0) {
                index = waitList.size();
                List<AcbTask> group = new ArrayList<>();
                group.add(task);
                waitList.add(group);
            }
            // Example: with three waiting groups and no match, index is 3, and topPriority moves
            // the new group to 0, ahead of the other three.
            if (topPriority && index != 0) {
                List<AcbTask> group = waitList.remove(index);
                waitList.add(0, group);
            }
            AcbLog.d("Wait List:" + waitList.size() + "  Work List:" + workList.size());
            dispatchIfAuto();
        }
    }

    protected void startPendingTasks() {
        // While paused nothing moves, though addTask still queues tasks into waitList.
        if (!paused) {
            // Moves whole groups, oldest first, until the work list holds size groups or nothing
            // waits.
            while (workList.size() < size && waitList.size() > 0) {
                List<AcbTask> group = waitList.get(0);
                waitList.remove(0);
                workList.add(group);
                // Starts from a copy, so a start call that changes the group cannot disturb the
                // loop.
                List<AcbTask> copied = new ArrayList<>(group);
                for (AcbTask task : copied) {
                    task.start();
                    AcbLog.d("Start task:" + task);
                }
            }
            AcbLog.d("Wait List:" + waitList.size() + "  Work List:" + workList.size());
        }
    }

    public void cleanDispatcher() {
        waitList.clear();
        // Both loops end only as each cancel takes its task out of the group and the emptied group
        // out of workList, since nothing in this method removes them itself.
        while (!workList.isEmpty()) {
            List<AcbTask> group = workList.get(0);
            while (!group.isEmpty()) {
                group.get(0).cancel();
            }
        }
    }

    public void cleanPendingTasks() {
        waitList.clear();
    }

    /**
     * A null tag finds nothing because untagged tasks are skipped; each labelled break stops its
     * scan at the first match.
     */
    public boolean containsTask(Object tag) {
        boolean containsTask = false;
        WORK_LIST_LOOP:
        for (List<AcbTask> group : workList) {
            for (AcbTask task : group) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    containsTask = true;
                    break WORK_LIST_LOOP;
                }
            }
        }
        WAIT_LIST_LOOP:
        for (List<AcbTask> group : waitList) {
            for (AcbTask task : group) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    containsTask = true;
                    break WAIT_LIST_LOOP;
                }
            }
        }
        return containsTask;
    }

    public int getSize() {
        return size;
    }

    public List<AcbTask> getTasks(Object tag) {
        List<AcbTask> tasks = new ArrayList<>();
        for (List<AcbTask> group : workList) {
            for (AcbTask task : group) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    tasks.add(task);
                }
            }
        }
        for (List<AcbTask> group : waitList) {
            for (AcbTask task : group) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /**
     * Counts tasks, not groups, so the result can exceed getSize.
     */
    public int getTotalCount() {
        int count = 0;
        for (List<AcbTask> group : workList) {
            count += group.size();
        }
        for (List<AcbTask> group : waitList) {
            count += group.size();
        }
        return count;
    }

    public void pause() {
        paused = true;
    }

    public void removeTask(AcbTask task) {
        if (!removeFromList(task, workList)) {
            removeFromList(task, waitList);
        }
        if (workList.isEmpty() && waitList.isEmpty()) {
            AcbLog.d("Task dispatcher becomes empty.");
        }
        // Cancelling the earlier pending dispatch folds several quick removals into one
        // startPendingTasks call, which runs later from the handler's queue rather than inside
        // this call.
        if (timer != null) {
            timer.cancel();
        }
        timer = new AcbTaskTimer();
        timer.runAsync(new Runnable() {
            @Override
            public void run() {
                startPendingTasks();
            }
        });
    }

    /**
     * Loops over the new list built by getTasks, so changes to the groups during cancel do not
     * affect the iteration.
     */
    public void removeTasks(Object tag) {
        List<AcbTask> tasks = getTasks(tag);
        for (AcbTask task : tasks) {
            task.cancel();
        }
    }

    public void resume() {
        paused = false;
        startPendingTasks();
    }

    /**
     * A changed cap triggers dispatch only in auto mode; lowering it stops no running group.
     */
    public void setSize(int size) {
        if (size != this.size) {
            this.size = size;
            dispatchIfAuto();
        }
    }
}
