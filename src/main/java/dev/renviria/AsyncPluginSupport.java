package dev.renviria;

import dev.renviria.api.IAsyncCompatiblePlugin;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mezz.jei.api.IModPlugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides whether a plugin runs on a worker thread, and provides the worker executors with the
 * game's classloader.
 */
public final class AsyncPluginSupport {

	/**
	 * Field writes happen only under the class lock. Volatile lets the getters check without the
	 * lock.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Plugins that already failed off the main thread. Identity keys, because plugins need not
	 * implement equals consistently.
	 */
	private static final Set<IModPlugin> INCOMPATIBLE =
			Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<>()));
	private static volatile ExecutorService executor;
	/**
	 * Single-thread worker kept separate from {@link #executor}.
	 */
	private static volatile ExecutorService startupExecutor;

	private AsyncPluginSupport() {
	}

	private static ThreadFactory workerFactory(final String name) {
		return r -> {
			Thread t = new Thread(WorkerEnvironment.workerThreadGroup(), r, name);
			// Daemon workers do not keep the JVM alive at exit.
			t.setDaemon(true);
			// With no loader captured, the thread keeps the context loader inherited from the
			// thread that creates it.
			ClassLoader loader = WorkerEnvironment.gameClassLoader();
			if (loader != null) {
				t.setContextClassLoader(loader);
			}
			return t;
		};
	}

	/**
	 * Wraps every task so that it runs with the game's classloader as its context loader, whatever
	 * an earlier task on the same thread left behind.
	 */
	private static final class ContextExecutor extends ThreadPoolExecutor {
		private ContextExecutor(int threads, ThreadFactory factory) {
			// Core equals maximum and the queue is unbounded, so at most threads workers exist and
			// extra tasks wait in the queue.
			super(threads, threads, 30, TimeUnit.SECONDS,
					new LinkedBlockingQueue<>(), factory);
		}

		@Override
		public void execute(Runnable command) {
			super.execute(WorkerEnvironment.wrapLoader(command));
		}
	}

	public static ExecutorService getExecutor() {
		ExecutorService e = executor;
		// A pool that was shut down is replaced, so the executor can be used again after
		// shutdown().
		if (e == null || e.isShutdown()) {
			synchronized (AsyncPluginSupport.class) {
				e = executor;
				if (e == null || e.isShutdown()) {
					// Runs before this pool and any of its workers exist.
					WorkerEnvironment.capture();
					int threads = AsyncConfig.getThreadCount();
					ContextExecutor pool = new ContextExecutor(
							threads, workerFactory("JEI Async Plugin Loader"));
					// Idle workers exit after 30 seconds, so an unused pool holds no threads.
					pool.allowCoreThreadTimeOut(true);
					executor = pool;
					e = pool;
				}
			}
		}
		return e;
	}

	/**
	 * The single-thread startup executor, created on demand.
	 */
	public static ExecutorService getStartupExecutor() {
		ExecutorService e = startupExecutor;
		if (e == null || e.isShutdown()) {
			synchronized (AsyncPluginSupport.class) {
				e = startupExecutor;
				if (e == null || e.isShutdown()) {
					WorkerEnvironment.capture();
					ContextExecutor pool = new ContextExecutor(
							1, workerFactory("JEI Async Startup"));
					pool.allowCoreThreadTimeOut(true);
					startupExecutor = pool;
					e = pool;
				}
			}
		}
		return e;
	}

	/**
	 * A plugin marked incompatible stays inline even if it claims async support. Plugins without
	 * the interface default to async.
	 */
	public static boolean isAsyncCapable(IModPlugin plugin) {
		if (isIncompatible(plugin)) {
			return false;
		}
		if (plugin instanceof IAsyncCompatiblePlugin asyncPlugin) {
			return asyncPlugin.canExecuteAsync();
		}
		return true;
	}

	/**
	 * True for a plugin that already failed off the main thread.
	 */
	public static boolean isIncompatible(IModPlugin plugin) {
		return INCOMPATIBLE.contains(plugin);
	}

	/**
	 * Records that {@code plugin} failed off the main thread, so it runs inline from now on.
	 */
	public static void markIncompatible(IModPlugin plugin, String phase) {
		// add is true only for the first mark, so each plugin is warned about once.
		if (INCOMPATIBLE.add(plugin)) {
			LOGGER.warn("Plugin {} failed off the main thread during {} ({}); it will run inline from now on.",
					plugin.getPluginUid(), phase, plugin.getClass().getName());
		}
	}

	/**
	 * Forgets every plugin marked incompatible.
	 */
	public static void clearIncompatible() {
		INCOMPATIBLE.clear();
	}

	public static void shutdown() {
		ExecutorService e;
		ExecutorService s;
		// Fields are cleared under the lock and the pools are stopped outside it, so a later
		// getter call builds a fresh pool.
		synchronized (AsyncPluginSupport.class) {
			e = executor;
			executor = null;
			s = startupExecutor;
			startupExecutor = null;
		}
		INCOMPATIBLE.clear();
		shutdown(e, "plugin loader");
		shutdown(s, "startup");
	}

	private static void shutdown(ExecutorService e, String what) {
		if (e == null || e.isShutdown()) {
			return;
		}
		// Interrupts running tasks, then waits at most five seconds per pool.
		e.shutdownNow();
		try {
			if (!e.awaitTermination(5, TimeUnit.SECONDS)) {
				LOGGER.warn("Async {} did not terminate in time", what);
			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag that the InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
	}
}
