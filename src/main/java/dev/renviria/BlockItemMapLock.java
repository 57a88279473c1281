package dev.renviria;

/**
 * Shared lock for writes to the block-to-item map from worker threads.
 */
public final class BlockItemMapLock {
	/**
	 * Only writers that synchronize on this same object exclude each other.
	 */
	public static final Object LOCK = new Object();

	private BlockItemMapLock() {
	}
}
