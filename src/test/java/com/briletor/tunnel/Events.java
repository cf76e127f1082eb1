/*
 * The library callback appends "event:argument" strings to a blocking queue, and tests pull them
 * out with next, which removes entries of other kinds while it searches.
 */
package com.briletor.tunnel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records the events in the order the library delivers them. */
class Events implements pgJniTunnel.OnCallback {
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

    @Override
    public void EventProc(int nEvent, String sEventArg) {
        queue.add(nEvent + ":" + sEventArg);
    }

    /** The argument of the next event of that kind, skipping others; null when none comes in three seconds. */
    String next(int event) throws InterruptedException {
        // Skipped entries are removed for good, so asking for a later kind first discards earlier
        // events of other kinds.
        for (String e; (e = queue.poll(3, TimeUnit.SECONDS)) != null; )
            if (e.startsWith(event + ":")) return e.substring(e.indexOf(':') + 1);
        return null;
    }
}
