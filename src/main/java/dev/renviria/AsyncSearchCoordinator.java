package dev.renviria;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;

/**
 * Runs the ingredient list filter off the main thread.
 */
public final class AsyncSearchCoordinator {
	/**
	 * Guards running, completed, runningGeneration and the follow-up fields, which are not
	 * volatile.
	 */
	private final Object gate = new Object();
	private final AtomicLong indexGeneration = new AtomicLong();
	private final AtomicLong listGeneration = new AtomicLong();
	private volatile String submittedFilter = "";
	private volatile boolean stale = true;
	private volatile CompletableFuture<?> pending;
	private boolean running;
	private boolean completed;

	/**
	 * The list generation of the filter last launched; only its finish updates the state.
	 */
	private long runningGeneration;

	/**
	 * The latest request that arrived while a filter was running.
	 */
	private boolean followUp;
	private String followFilter;
	private Supplier<?> followTask;
	private BiConsumer<Long, Object> followDone;

	/**
	 * Starts a filter now, drops it as a duplicate, or holds it as the single follow-up. A null
	 * filter counts as the empty one.
	 */
	public void submit(String filterText, Supplier<?> task,
			BiConsumer<Long, Object> onDone) {
		if (filterText == null) {
			filterText = "";
		}

		synchronized (gate) {
			// A request for the same filter is coalesced only while one is in flight or its
			// result is current. After a reset or an invalidation it is admitted again.
			boolean sameRequest = filterText.equals(submittedFilter);
			if (sameRequest && !stale && (running || completed)) {
				return;
			}

			if (running) {
				// Latest wins: a superseded follow-up is overwritten rather than queued, so no
				// more than one request waits behind the running one.
				stale = true;
				followUp = true;
				followFilter = filterText;
				followTask = task;
				followDone = onDone;
				return;
			}

			launch(filterText, task, onDone);
		}
	}

	private void launch(final String filterText, final Supplier<?> task,
			final BiConsumer<Long, Object> onDone) {
		// Any held follow-up is discarded, since this launch replaces it.
		stale = false;
		completed = false;
		followUp = false;
		followTask = null;
		followDone = null;
		submittedFilter = filterText;
		running = true;

		// Moving the generation makes results of every earlier filter no longer current.
		final long myGeneration = listGeneration.incrementAndGet();
		runningGeneration = myGeneration;
		ExecutorService executor = AsyncPluginSupport.getExecutor();

		// onDone receives the generation so the caller can drop the result via isCurrent. finish
		// runs in finally on success and failure alike.
		pending =
				CompletableFuture.supplyAsync(() -> {
					Throwable failure = null;
					try {
						Object result = task.get();
						onDone.accept(myGeneration, result);
						return result;
					} catch (Throwable t) {
						failure = t;
						if (t instanceof RuntimeException runtime) {
							throw runtime;
						}
						if (t instanceof Error error) {
							throw error;
						}
						// Checked throwables are wrapped so the future completes with an unchecked
						// one.
						throw new IllegalStateException(t);
					} finally {
						finish(failure, myGeneration);
					}
				}, executor);
	}

	private void finish(Throwable failure, long myGeneration) {
		Supplier<?> nextTask = null;
		BiConsumer<Long, Object> nextDone = null;
		String nextFilter = null;

		synchronized (gate) {
			if (myGeneration != runningGeneration) {
				// After a reset another filter was launched; its own finish updates the state.
				return;
			}
			running = false;
			if (failure != null) {
				// Left stale, so the same request is admitted again.
				stale = true;
				completed = false;
				LogManager.getLogger(AsyncSearchCoordinator.class)
						.warn("JEI Async: ingredient list filter failed", failure);
			} else if (!stale) {
				completed = true;
			}
			if (followUp && followTask != null && followDone != null && followFilter != null) {
				nextTask = followTask;
				nextDone = followDone;
				nextFilter = followFilter;
				followUp = false;
				followTask = null;
				followDone = null;
			}
		}

		// Submitted outside the gate after running was cleared, so the follow-up launches instead
		// of being queued again.
		if (nextTask != null && nextDone != null && nextFilter != null) {
			submit(nextFilter, nextTask, nextDone);
		}
	}

	/**
	 * running is read under the gate. The future also covers a task that reset detached but that
	 * has not finished.
	 */
	public boolean isPending() {
		synchronized (gate) {
			if (running) {
				return true;
			}
		}
		CompletableFuture<?> future = pending;
		return future != null && !future.isDone();
	}

	/**
	 * True while no later filter, invalidation or reset has moved the list generation.
	 */
	public boolean isCurrent(long myGeneration) {
		return listGeneration.get() == myGeneration;
	}

	/**
	 * Does not stop a running filter. Its result just stops being current, and the same filter
	 * text is admitted again.
	 */
	public void invalidate() {
		synchronized (gate) {
			stale = true;
			completed = false;
			listGeneration.incrementAndGet();
		}
	}

	/**
	 * Detaches a running filter without cancelling it. Its result fails isCurrent, and a held
	 * follow-up is never launched.
	 */
	public void reset() {
		synchronized (gate) {
			stale = true;
			completed = false;
			running = false;
			followUp = false;
			followTask = null;
			followDone = null;
			pending = null;
			listGeneration.incrementAndGet();
		}
	}

	private final Object indexLock = new Object();
	private volatile CompletableFuture<?> pendingIndex;

	/**
	 * The latest index request that arrived while an index was being built.
	 */
	private Runnable followIndex;

	/**
	 * Only one index build runs at a time. Requests during a build collapse into one follow-up
	 * that uses the newest task.
	 */
	public void submitIndex(Supplier<?> task, Consumer<Object> onDone) {
		synchronized (indexLock) {
			CompletableFuture<?> current = pendingIndex;
			if (current != null && !current.isDone()) {
				// Latest wins: it is built once the running build ends.
				boolean waiting = followIndex != null;
				followIndex = () -> submitIndex(task, onDone);
				if (!waiting) {
					// Only the first waiter registers the callback. Later ones just replace
					// followIndex, which runFollowIndex reads when the build ends.
					current.whenComplete((result, failure) -> runFollowIndex());
				}
				return;
			}

			// onDone applies the result only while this is still the latest index generation.
			final long myGeneration = indexGeneration.incrementAndGet();

			pendingIndex = CompletableFuture.supplyAsync(() -> {
				Object result = task.get();
				if (myGeneration == indexGeneration.get()) {
					onDone.accept(result);
				}
				return result;
			}, AsyncPluginSupport.getExecutor());

			// A failed index build is dropped; the previous index stays in place.
			pendingIndex.exceptionally(t -> null);
		}
	}

	private void runFollowIndex() {
		Runnable next;
		synchronized (indexLock) {
			next = followIndex;
			followIndex = null;
		}
		// Runs outside the lock and re-enters submitIndex, which launches now or waits again
		// behind a newer build.
		next.run();
	}

	public boolean isIndexPending() {
		CompletableFuture<?> current = pendingIndex;
		return current != null && !current.isDone();
	}

	/**
	 * Read-only summary of the coordinator's state for diagnostics.
	 */
	public List<String> describeState() {
		return List.of(
				"generation=" + indexGeneration.get(),
				"listGeneration=" + listGeneration.get(),
				"submittedFilter=" + submittedFilter,
				"stale=" + stale,
				"pending=" + isPending());
	}
}
