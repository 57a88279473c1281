/*
 * Replaces the public operations of JEI's IngredientSet so that every read or write of its
 * ingredients map holds the set's own monitor, which is the same lock the redirected put in add
 * takes. Ingredients are keyed by the uid from the shadowed getUid, and remove and contains
 * compute that uid before taking the lock, so helper work stays outside the critical section. Bulk
 * removal goes through remove one element at a time, and iterator hands out a copy of the values,
 * so an iterator does not walk the live map.
 */
package dev.renviria.mixin.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.library.ingredients.IngredientSet;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Makes {@link IngredientSet} safe for concurrent use: the map insert in {@code add} is redirected
 * ({@link #renviria$putLocked}) under the instance monitor, and the other operations touch the
 * backing map under {@code synchronized (this)}.
 */
@Mixin(value = IngredientSet.class, remap = false)
public abstract class IngredientSetMixin<V> {

    /**
     * Backing map from uid to ingredient; every access made in this class happens inside
     * synchronized (this).
     */
    @Shadow private Map<Object, V> ingredients;
    @Shadow private IIngredientHelper<V> ingredientHelper;
    @Shadow private UidContext context;
    @Shadow private @Nullable Object getUid(V ingredient) { throw new AssertionError(); }

    /**
     * Inserts under the instance monitor.
     */
    @Redirect(
        method = "add",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"
        )
    )
    private Object renviria$putLocked(Map<Object, V> map, Object key, V value) {
        synchronized (this) {
            return map.put(key, value);
        }
    }

    @Overwrite
    public boolean remove(Object ingredient) {
        // The uid is computed before locking; a null uid makes the result false without touching
        // the map.
        Object uid = getUid((V) ingredient);
        synchronized (this) {
            return uid != null && ingredients.remove(uid) != null;
        }
    }

    @Overwrite
    public boolean removeAll(Collection<?> toRemove) {
        Objects.requireNonNull(toRemove);
        boolean shrunk = false;
        // Each element takes the lock separately, so adds from other threads can interleave
        // between removals; the result is true if at least one element was removed.
        for (Object o : toRemove) {
            shrunk |= remove(o);
        }
        return shrunk;
    }

    @Overwrite
    public boolean contains(Object o) {
        // An object of another class returns false at once, before any uid is computed.
        Class<? extends V> ingredientClass = ingredientHelper.getIngredientType().getIngredientClass();
        if (!ingredientClass.isInstance(o)) {
            return false;
        }
        V ingredient = ingredientClass.cast(o);
        Object uid = getUid(ingredient);
        synchronized (this) {
            return uid != null && ingredients.containsKey(uid);
        }
    }

    @Overwrite
    public Optional<V> getByUid(String uid) {
        synchronized (this) {
            V value = ingredients.get(uid);
            if (value != null) {
                return Optional.of(value);
            }

            // Also check the old slow way of generating unique ids
            for (V ingredient : ingredients.values()) {
                // Fallback scan: recomputes each stored ingredient's unique id with this set's
                // context and compares it to the requested string, costing one helper call per
                // entry while the lock is held.
                String ingredientUid = this.ingredientHelper.getUniqueId(ingredient, this.context);
                if (uid.equals(ingredientUid)) {
                    return Optional.of(ingredient);
                }
            }
            return Optional.empty();
        }
    }

    @Overwrite
    public void clear() {
        synchronized (this) {
            ingredients.clear();
        }
    }

    @Overwrite
    public Iterator<V> iterator() {
        // A snapshot, so callers iterate unsynchronized while other threads add without tearing.
        synchronized (this) {
            return new ArrayList<>(ingredients.values()).iterator();
        }
    }

    @Overwrite
    public int size() {
        synchronized (this) {
            return ingredients.size();
        }
    }
}
