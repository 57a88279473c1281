package dev.renviria;

/**
 * Tracks whether recipes were served from stale data.
 */
public interface ClientRecipeViews {

    /**
     * Reports whether stale data was served since the last renviria$clearServed.
     */
    boolean renviria$servedStale();

    void renviria$clearServed();
}
