// Stand-in for FML's FMLCommonSetupEvent: common setup; work enqueued here is run later by the loader.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FMLCommonSetupEvent extends Event {
    private static final Logger LOGGER = LogManager.getLogger();
    private final List<Runnable> queue = new ArrayList<>();

    public synchronized CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        queue.add(() -> {
            try {
                work.run();
                future.complete(null);
            } catch (Throwable t) {
                LOGGER.error("Enqueued setup work failed", t);
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** Runs the enqueued work in order on the calling thread; a failure is logged and completes that work's future. */
    public void runEnqueuedWork() {
        List<Runnable> work;
        synchronized (this) {
            work = new ArrayList<>(queue);
            queue.clear();
        }
        work.forEach(Runnable::run);
    }
}
