/*
 * Tracks running work ids in a set, with add and remove synchronized on the instance so concurrent
 * calls see one consistent set.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the ids of the work that is running now.
 */
public class Processor {
    public final Set<String> running = new HashSet<>();

    public synchronized boolean startWork(String workSpecId) {
        // False when the id is already running.
        return running.add(workSpecId);
    }

    /** Stops the work; answers whether it was running. */
    public synchronized boolean stopWork(String workSpecId) {
        return running.remove(workSpecId);
    }
}
