// Stand-in for WorkManager's Processor: runs work on a background thread under its work-spec id
// and stops (interrupts) it on request.
package androidx.work.impl;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Processor {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HashMap<String, Future<?>> running = new HashMap<>();

    /** Starts work under id; false when work with that id is already running. */
    public synchronized boolean startWork(final String id, final Runnable work) {
        Future<?> current = running.get(id);
        if (current != null && !current.isDone()) {
            return false;
        }
        running.put(id, executor.submit(work));
        return true;
    }

    /** Stops the work with that id; true when it was still running. */
    public synchronized boolean stopWork(String id) {
        Future<?> work = running.remove(id);
        return work != null && !work.isDone() && work.cancel(true);
    }
}
