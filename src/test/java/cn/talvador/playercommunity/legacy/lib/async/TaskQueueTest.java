/*
 * Checks that a TaskQueue runs tasks on its own thread named after it, in scheduling order,
 * including tasks queued before start. After stopTaskQueue it must end without running tasks
 * scheduled later.
 */
package cn.talvador.playercommunity.legacy.lib.async;

import com.jalvirix.shuanglu.AppTestBase;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

public class TaskQueueTest extends AppTestBase {

    @Test
    public void runsQueuedTasksInOrderOnItsThreadUntilStopped() throws Exception {
        final List<String> ran = new CopyOnWriteArrayList<>();
        final TaskQueue queue = new TaskQueue("tasks");
        for (int i = 0; i < 3; i++) {
            final int n = i;
            queue.scheduleTask(() -> {
                try {
                    // Earlier tasks sleep longer, 3, 2 then 1 ms, so running them in parallel
                    // would finish them out of order.
                    Thread.sleep(3 - n);
                } catch (InterruptedException ignored) {
                }
                ran.add(n + " " + Thread.currentThread().getName());
            });
        }
        queue.start();
        queue.scheduleTask(() -> ran.add("3 " + Thread.currentThread().getName()));
        queue.stopTaskQueue();
        queue.scheduleTask(() -> ran.add("late"));
        queue.join(5000);
        assertFalse(queue.isAlive());
        assertEquals("[0 tasks, 1 tasks, 2 tasks, 3 tasks]", ran.toString());
    }
}
