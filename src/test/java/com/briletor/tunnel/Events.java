package com.briletor.tunnel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records each event as "event:arg", in the order the library delivers them. */
class Events implements pgJniTunnel.OnCallback {
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

    @Override
    public void EventProc(int nEvent, String sEventArg) {
        queue.add(nEvent + ":" + sEventArg);
    }

    /** The next event, or null when none comes within three seconds. */
    String next() throws InterruptedException {
        return queue.poll(3, TimeUnit.SECONDS);
    }
}
