// Stand-in for the host platform's thread facade: tasks of one sync signature run one at a time,
// in the order they were submitted, each on a pool thread.
package org.fenlario.core.thread;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadFacade {
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "thread-facade");
        t.setDaemon(true);
        return t;
    });
    // queued tasks per signature; a signature with a running task has an entry
    private final Map<String, Deque<ChainTask>> queues = new HashMap<>();

    public synchronized void chainSubmit(ChainTask task) {
        Deque<ChainTask> queue = queues.get(task.getSyncSignature());
        if (queue != null) {
            queue.add(task);
            return;
        }
        queues.put(task.getSyncSignature(), new ArrayDeque<>());
        start(task);
    }

    private void start(ChainTask task) {
        AtomicBoolean released = new AtomicBoolean();
        pool.execute(() -> task.run(() -> {
            if (released.compareAndSet(false, true)) {
                runNext(task.getSyncSignature());
            }
        }));
    }

    private synchronized void runNext(String signature) {
        ChainTask next = queues.get(signature).poll();
        if (next == null) {
            queues.remove(signature);
        } else {
            start(next);
        }
    }
}
