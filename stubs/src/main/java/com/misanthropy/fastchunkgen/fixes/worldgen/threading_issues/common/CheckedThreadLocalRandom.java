// Stand-in for FastChunkGen's CheckedThreadLocalRandom: a seeded random that reports use from a thread other than its owner.
package com.misanthropy.fastchunkgen.fixes.worldgen.threading_issues.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckedThreadLocalRandom {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Thread owner = Thread.currentThread();
    private long seed;

    public CheckedThreadLocalRandom(long seed) {
        this.seed = seed;
    }

    public int nextInt(int bound) {
        if (Thread.currentThread() != owner) {
            handleNotOwner();
        }
        seed = seed * 0x5DEECE66DL + 0xBL & (1L << 48) - 1;
        return (int) ((seed >>> 17) % bound);
    }

    private void handleNotOwner() {
        LOGGER.warn("Random owned by {} used from {}", owner.getName(), Thread.currentThread().getName());
    }
}
