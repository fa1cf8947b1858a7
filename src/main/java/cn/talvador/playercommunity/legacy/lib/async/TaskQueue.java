/*
 * Runs queued Runnables one at a time on its own thread, in the order they were scheduled, once
 * the thread is started. Stopping enqueues a marker instead of interrupting, so tasks queued
 * before the stop still run.
 */
package cn.talvador.playercommunity.legacy.lib.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskQueue extends Thread {

    private BlockingQueue<Object> mQueue = new LinkedBlockingQueue<>();

    public TaskQueue() {
    }

    public TaskQueue(String name) {
        this();
        setName(name);
    }

    public void stopTaskQueue() {
        // When run takes any non-Runnable object, its loop ends.
        mQueue.add(new Object());
    }

    public void scheduleTask(Runnable runnable) {
        mQueue.add(runnable);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Object obj = mQueue.take();
                if (obj instanceof Runnable) {
                    ((Runnable) obj).run();
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
