/*
 * Stand-in for the vendor's file-server utility com.teamcenter.fms.util.threads.NamedThreadFactory
 * (no published package): threads named prefix-1, prefix-2, ...
 */
package com.teamcenter.fms.util.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory
{
    private final String prefix;
    private final AtomicInteger count = new AtomicInteger(0);

    public NamedThreadFactory(String prefix)
    {
        this.prefix = prefix;
    }

    public Thread newThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
