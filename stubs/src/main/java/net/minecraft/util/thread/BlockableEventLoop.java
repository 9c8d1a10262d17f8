// Stand-in for Minecraft's BlockableEventLoop: tasks queued from any thread, run on the game thread.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop implements Executor {
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    @Override
    public void execute(Runnable task) {
        pending.add(task);
    }

    /** Runs every queued task; the host calls this on the game thread. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pending.poll()) != null) {
            task.run();
        }
    }
}
