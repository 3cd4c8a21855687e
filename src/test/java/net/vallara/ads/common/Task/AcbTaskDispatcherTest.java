/*
 * Exercises AcbTaskDispatcher with stub tasks and executors that record starts, cancellations and
 * outcomes. The tests end work by calling onSuccess or onFailed on an executor directly and run
 * the main looper with idle(), because the next waiting task is started only once the looper runs,
 * not inside the finishing call. Covered are tasks with equal tags sharing one executor, the limit
 * on running executors, total counts, top-priority insertion, cancel, removeTasks and
 * cleanDispatcher.
 */
package net.vallara.ads.common.Task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.vallara.ads.common.utils.AcbError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcbTaskDispatcherTest {

    /**
     * Counts onStart calls and records whether cancel reached the executor, after super.cancel has
     * run.
     */
    static class TestExecutor extends AcbTaskExecutor {
        int starts;
        boolean canceled;

        @Override
        protected void onStart() {
            starts++;
        }

        @Override
        protected void cancel() {
            super.cancel();
            canceled = true;
        }
    }

    /** Tasks with the same tag are equal; result is "ok" or the error code once the task ends. */
    static class TestTask extends AcbTask {
        /**
         * Stays null until the task ends, and also stays null for a task canceled before its
         * executor reports.
         */
        String result;

        TestTask(String tag) {
            super(new TestExecutor());
            setTag(tag);
        }

        @Override
        public boolean isEqualToTask(AcbTask task) {
            // Equality depends on the tag alone, so two tasks tagged "a" are treated as the same
            // work.
            return getTag().equals(task.getTag());
        }

        @Override
        protected void executeSuccess() {
            super.executeSuccess();
            result = "ok";
        }

        @Override
        protected void executeFailed(AcbError error) {
            super.executeFailed(error);
            result = "error " + error.getCode();
        }

        TestExecutor exec() {
            return (TestExecutor) getExecutor();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void equalTasksShareOneExecutorAndTheLimitHoldsOthersBack() {
        // A limit of 1 lets one executor run at a time.
        AcbTaskDispatcher dispatcher = new AcbTaskDispatcher(1);
        TestTask a1 = new TestTask("a"), a2 = new TestTask("a"), b = new TestTask("b");
        dispatcher.addTask(a1);
        dispatcher.addTask(a2);
        dispatcher.addTask(b);
        // a2 equals a1, so it joins a1's executor instead of getting its own; b must wait because
        // of the limit.
        assertSame(a1.exec(), a2.exec());
        assertEquals(1, a1.exec().starts);
        assertEquals(0, b.exec().starts);

        // A single failure on the shared executor reaches both tasks and removes the tag from the
        // dispatcher.
        a1.exec().onFailed(new AcbError(2, "network"));
        assertEquals("error 2", a1.result);
        assertEquals("error 2", a2.result);
        assertFalse(dispatcher.containsTask("a"));
        // b starts only after the looper runs, not during the failure call.
        assertEquals(0, b.exec().starts);
        idle();
        assertEquals(1, b.exec().starts);
        b.exec().onSuccess();
        assertEquals("ok", b.result);
        assertEquals(0, dispatcher.getTotalCount());
    }

    @Test
    public void totalCountCountsEveryWaitingTask() {
        AcbTaskDispatcher dispatcher = new AcbTaskDispatcher(1);
        dispatcher.addTask(new TestTask("r"));
        dispatcher.addTask(new TestTask("w"));
        dispatcher.addTask(new TestTask("w"));
        // r runs and the two w tasks share one executor, yet every task is counted: 1 + 2 = 3.
        assertEquals(3, dispatcher.getTotalCount());
    }

    @Test
    public void topPriorityGroupStartsNext() {
        AcbTaskDispatcher dispatcher = new AcbTaskDispatcher(1);
        TestTask running = new TestTask("r"), b = new TestTask("b"), top = new TestTask("t");
        dispatcher.addTask(running);
        dispatcher.addTask(b);
        dispatcher.addTask(new TestTask("c"));
        // Passing true puts t ahead of b and c, so when r ends, t starts before b.
        dispatcher.addTask(top, true);
        running.exec().onSuccess();
        idle();
        assertEquals(1, top.exec().starts);
        assertEquals(0, b.exec().starts);
        top.exec().onSuccess();
        idle();
        assertEquals(1, b.exec().starts);
    }

    @Test
    public void cancelLeavesTheDispatcherAndStopsTheLastOwnersWork() {
        AcbTaskDispatcher dispatcher = new AcbTaskDispatcher(2);
        TestTask a1 = new TestTask("a"), a2 = new TestTask("a"), b = new TestTask("b"), c = new TestTask("c");
        dispatcher.addTask(a1);
        dispatcher.addTask(a2);
        // a2 still uses the shared executor, so canceling a1 only removes a1: the count drops from
        // 2 to 1 and the executor keeps running.
        a1.cancel();
        assertFalse(a1.exec().canceled);
        assertEquals(1, dispatcher.getTotalCount());
        a2.cancel();
        // Canceling the last task on the executor cancels the executor; its later onSuccess then
        // reaches no task.
        assertTrue(a2.exec().canceled);
        a2.exec().onSuccess();
        assertEquals(null, a2.result);
        assertEquals(0, dispatcher.getTotalCount());

        // With a limit of 2, cleanDispatcher must empty the dispatcher and cancel b's running
        // executor, and c, added after b and x, must never start even after the looper runs.
        dispatcher.addTask(b);
        dispatcher.addTask(new TestTask("b"));
        dispatcher.addTask(new TestTask("x"));
        dispatcher.addTask(c);
        dispatcher.removeTasks("x");
        dispatcher.cleanDispatcher();
        assertEquals(0, dispatcher.getTotalCount());
        assertTrue(b.exec().canceled);
        idle();
        assertEquals(0, c.exec().starts);
    }
}
