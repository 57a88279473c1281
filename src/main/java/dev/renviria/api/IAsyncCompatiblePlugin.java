/*
 * A JEI plugin type that by default reports it can run asynchronously.
 */
package dev.renviria.api;

import mezz.jei.api.IModPlugin;

public interface IAsyncCompatiblePlugin extends IModPlugin {
    default boolean canExecuteAsync() {
        return true;
    }
}
