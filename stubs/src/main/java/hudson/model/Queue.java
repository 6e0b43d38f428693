/* Stand-in for the Jenkins API: the build queue. The stand-in has no executors, so items stay queued. */
package hudson.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public class Queue {
    private final Map<Task, Item> items = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    /** Runs the call while no other call holds the queue. */
    public static <V> V callWithLock(Supplier<V> call) {
        synchronized (Queue.class) {
            return call.get();
        }
    }

    public Item getItem(Task task) {
        return items.get(task);
    }

    /** Queues the task, or gives the item that already holds it. */
    public Item schedule(Task task) {
        return items.computeIfAbsent(task, t -> new Item(ids.incrementAndGet()));
    }

    /** Something that can be queued. */
    public interface Task {}

    /** A queued task. */
    public static class Item {
        private final long id;

        Item(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
