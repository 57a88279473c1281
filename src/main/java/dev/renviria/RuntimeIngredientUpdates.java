package dev.renviria;

import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs JEI runtime ingredient-list updates one after another, in submit order,
 * on the shared executor. A failing update is logged and does not break the
 * chain for later ones.
 *
 * <p>The object monitor is held only to swap the tail reference; the task itself
 * runs unlocked on the shared executor.
 */
public final class RuntimeIngredientUpdates {
    public static final Object SEARCH_LOCK = new Object();

    private static final Logger LOGGER = LogManager.getLogger();
    private final Object chainLock = new Object();
    private CompletableFuture<Void> tail = CompletableFuture.completedFuture(null);

    public void submit(Runnable task) {
        synchronized (chainLock) {
            // handle() turns any outcome of the previous stage into success, so a failed or
            // cancelled tail never stops later tasks from running.
            tail = tail
                .handle((ignored, error) -> null)
                .thenRunAsync(() -> {
                    try {
                        // Catching here keeps each stage completing normally, so the chain stays
                        // intact.
                        task.run();
                    } catch (Throwable th) {
                        LOGGER.error("JEI Async: runtime ingredient search update failed", th);
                    }
                }, AsyncPluginSupport.getExecutor());
        }
    }
}
