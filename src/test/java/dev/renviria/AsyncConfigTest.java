package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Before the config file is loaded, settings fall back to their minimums. */
@ExtendWith(InGame.class)
class AsyncConfigTest {

    @Test
    void anUnloadedConfigFallsBackToTheMinimums() {
        assertEquals(Math.max(2, Runtime.getRuntime().availableProcessors()), AsyncConfig.getThreadCount());
        assertEquals(1, AsyncConfig.getRecipeRowCapacity());
        assertTrue(AsyncConfig.deferFocusLinks());
    }
}
