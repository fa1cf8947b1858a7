/*
 * Builds threads for an executor, each named with a running number and given one fixed priority.
 */
package cn.talvador.playercommunity.lib.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the pool threads and gives them the priority passed in (1 = Thread.MIN_PRIORITY).
 */
public class TalvadorThreadFactory implements ThreadFactory {

    /**
     * Shared by all calls, so concurrent newThread calls still get distinct numbers; the first
     * thread is talvador-1.
     */
    private final AtomicInteger mCount = new AtomicInteger();
    private final int mPriority;

    public TalvadorThreadFactory(int priority) {
        mPriority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "talvador-" + mCount.incrementAndGet());
        thread.setPriority(mPriority);
        return thread;
    }

}
