package dev.renviria;

/**
 * Tracks, per thread, whether async plugin registration is running, and globally, whether a client
 * dispatch is in progress. Used to refuse event-loop work from the async registration thread.
 */
public final class RenderThreadGuard {

    /**
     * This thread's innermost scope; null means the thread is outside any registration scope.
     */
    private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<Scope>();
    /**
     * Global rather than per thread, and not nested: one exit closes the window whatever other
     * entries remain.
     */
    private static volatile boolean clientDispatch;

    private RenderThreadGuard() {}

    /** Starts a nested plugin-registration scope on the calling thread. */
    public static void enterPluginRegistration() {
        Scope current = SCOPE.get();
        // The new node links to the previous one, so nested enter/exit pairs unwind in order.
        SCOPE.set(new Scope(current));
    }

    /** Ends the innermost scope on this thread, restoring the parent. */
    public static void exitPluginRegistration() {
        Scope current = SCOPE.get();
        // An exit with no open scope is ignored.
        if (current == null) {
            return;
        }
        if (current.parent == null) {
            // remove leaves no entry behind on reused pool threads.
            SCOPE.remove();
        } else {
            SCOPE.set(current.parent);
        }
    }

    /** True on a thread inside a plugin-registration scope. */
    public static boolean isAsyncWorkerInPluginScope() {
        return SCOPE.get() != null;
    }

    /** Opens the client dispatch window. */
    public static void enterClientDispatch() {
        clientDispatch = true;
    }

    /** Closes the client dispatch window. */
    public static void exitClientDispatch() {
        clientDispatch = false;
    }

    /** True while a client dispatch is in progress. */
    public static boolean isClientDispatch() {
        return clientDispatch;
    }

    /** Throws when called inside a plugin-registration scope. */
    public static void refuseQueueDrain(String operation) {
        if (!isAsyncWorkerInPluginScope()) {
            return;
        }
        // Refuses whether or not a client dispatch is open, unlike checkClientThreadExecutor.
        throw new OffThreadClientExecutorException(operation);
    }

    /** Throws when called inside a plugin-registration scope during a client dispatch. */
    public static void checkClientThreadExecutor(String operation) {
        if (isAsyncWorkerInPluginScope() && clientDispatch) {
            throw new OffThreadClientExecutorException(operation);
        }
    }

    /** Thrown when a plugin reaches Minecraft's event loop from the async registration thread. */
    public static final class OffThreadClientExecutorException extends RuntimeException {
        /**
         * The message includes the name of the thread that made the call.
         */
        private OffThreadClientExecutorException(String operation) {
            super("A JEI plugin tried to " + operation + " from Minecraft's event loop on the async"
                    + " plugin-registration thread (" + Thread.currentThread().getName() + "). Any task"
                    + " run there may belong to the render thread. Failing this plugin so it is re-run"
                    + " on the client thread.");
        }
    }

    /** A node in this thread's scope stack. */
    private static final class Scope {
        private final Scope parent;

        private Scope(Scope parent) {
            this.parent = parent;
        }
    }
}
