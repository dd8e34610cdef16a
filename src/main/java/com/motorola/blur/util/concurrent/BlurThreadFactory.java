/*
 * Creates executor threads that share one name with a running number and that set their own
 * priority before the task runs.
 */
package com.motorola.blur.util.concurrent;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes pool threads named "<name>-<n>" that run at the given Android thread priority
 * (a android.os.Process.THREAD_PRIORITY_ value).
 */
public class BlurThreadFactory implements ThreadFactory {

    private final String mName;
    private final int mPriority;
    /**
     * incrementAndGet makes the first thread "<name>-1", then "-2", and the numbers stay unique
     * when several callers make threads at once.
     */
    private final AtomicInteger mCount = new AtomicInteger(0);

    public BlurThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The one-argument setThreadPriority applies to the calling thread, so it has to
                // run here inside the new thread, not in newThread, which runs on the caller's
                // thread.
                Process.setThreadPriority(mPriority);
                r.run();
            }
        }, mName + "-" + mCount.incrementAndGet());
        return t;
    }
}
