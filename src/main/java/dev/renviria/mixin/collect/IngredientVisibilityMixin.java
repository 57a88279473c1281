/*
 * The two-argument notify supplies every UidContext value and delegates to the three-argument
 * form. Because listeners run on a copy outside the lock, a listener can call registerListener
 * without blocking on the list monitor. A listener added, or a clear made, during a notification
 * only affects later notifications.
 */
package dev.renviria.mixin.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.library.ingredients.IngredientVisibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * {@link IngredientVisibility} keeps its listeners in a plain list. Every access is synchronized on
 * the listener list directly, and notification snapshots it under that monitor, then calls the
 * listeners outside the lock.
 */
@Mixin(value = IngredientVisibility.class, remap = false)
public abstract class IngredientVisibilityMixin {
    @Shadow private List<IIngredientVisibility.IListener> listeners;

    @Overwrite
    public void registerListener(IIngredientVisibility.IListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Overwrite
    public <V> void notifyListeners(Collection<ITypedIngredient<V>> ingredients, boolean visible) {
        notifyListeners(ingredients, Set.of(UidContext.values()), visible);
    }

    @Overwrite
    public <V> void notifyListeners(
        Collection<ITypedIngredient<V>> ingredients,
        Collection<UidContext> contexts,
        boolean visible
    ) {
        List<IIngredientVisibility.IListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (IIngredientVisibility.IListener listener : snapshot) {
            // Every listener gets the same ingredients, contexts and flag; an exception thrown by
            // one listener stops the ones after it in the copy.
            listener.onIngredientsVisibilityChanged(ingredients, contexts, visible);
        }
    }

    @Overwrite
    public void onRuntimeStopped() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
