/*
 * Maps thread ids to a GlobalOptions.Mode in one static map, so each thread can carry its own
 * mode. A null thread argument means the current thread.
 */
package com.dev.downloader.model;

import java.util.HashMap;

public class ThreadBoundRecord
{
    private static final HashMap<Long, GlobalOptions.Mode> tbrMap = new HashMap<>();

    public static GlobalOptions.Mode get()
    {
        return get(null);
    }

    /**
     * Returns Default for a thread that was never bound or was bound to null.
     */
    public static GlobalOptions.Mode get(Thread thread)
    {
        if (null == thread)
        {
            thread = Thread.currentThread();
        }
        long threadId = thread.getId();
        GlobalOptions.Mode mode = tbrMap.get(threadId);
        return null == mode ? GlobalOptions.Mode.Default : mode;
    }

    public static void bound(GlobalOptions.Mode mode)
    {
        bound(null, mode);
    }

    /**
     * Overwrites any earlier mode for the same thread id.
     */
    public static void bound(Thread thread, GlobalOptions.Mode mode)
    {
        if (null == thread)
        {
            thread = Thread.currentThread();
        }
        long threadId = thread.getId();
        tbrMap.put(threadId, mode);
    }
}
