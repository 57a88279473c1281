// Stand-in for Minecraft's BlockableEventLoop: a named executor whose tasks queue up for its own thread.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    protected abstract R wrapRunnable(Runnable runnable);

    protected abstract Thread getRunningThread();

    /** name */
    public String m_7326_() {
        return name;
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == getRunningThread();
    }

    protected boolean scheduleExecutables() {
        return !m_18695_();
    }

    public <V> CompletableFuture<V> submit(Supplier<V> supplier) {
        return scheduleExecutables() ? CompletableFuture.supplyAsync(supplier, this)
                : CompletableFuture.completedFuture(supplier.get());
    }

    public CompletableFuture<Void> submit(Runnable task) {
        if (scheduleExecutables()) {
            return CompletableFuture.runAsync(task, this);
        }
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    public void executeBlocking(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            submit(task).join();
        }
    }

    @Override
    public void execute(Runnable task) {
        if (scheduleExecutables()) {
            pendingRunnables.add(wrapRunnable(task));
            LockSupport.unpark(getRunningThread());
        } else {
            task.run();
        }
    }

    public void runAllTasks() {
        while (pollTask()) {
        }
    }

    /** Runs one queued task; false when none is queued. */
    public boolean pollTask() {
        // Every queued task runs here; Minecraft's loop first asks shouldRun and leaves a refused
        // task queued, unless inside managedBlock.
        R task = pendingRunnables.poll();
        if (task == null) {
            return false;
        }
        try {
            task.run();
        } catch (Exception e) {
            LogManager.getLogger().fatal("Error executing task on {}", name, e);
        }
        return true;
    }

    /** Runs queued tasks until the condition holds. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            if (!pollTask()) {
                Thread.yield();
                LockSupport.parkNanos("waiting for tasks", 100_000L);
            }
        }
    }
}
