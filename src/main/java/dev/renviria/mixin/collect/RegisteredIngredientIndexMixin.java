/*
 * Keeps an index of ingredients keyed by uid, plus lists grouped by grouping uid, consistent under
 * concurrent adds and removes by holding this instance's monitor while either map changes. Uids
 * are computed outside the lock. add updates both maps in one locked block, while remove takes out
 * the uid entry in one block and updates the group in a second. Getters return immutable copies or
 * snapshots, so callers never iterate the live maps.
 */
package dev.renviria.mixin.collect;

import dev.renviria.MixinApplied;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Guards the ingredient index maps with this instance's monitor; getters return copies.
 */
@Mixin(targets = "mezz.jei.library.ingredients.RegisteredIngredientIndex", remap = false)
public abstract class RegisteredIngredientIndexMixin<T> {

    @Shadow
    private IIngredientHelper<T> ingredientHelper;
    @Shadow
    private Map<Object, ITypedIngredient<T>> ingredientsByUid;
    @Shadow
    private Map<Object, List<ITypedIngredient<T>>> ingredientsByGroupingUid;

    @Shadow
    private @Nullable Object getUid(ITypedIngredient<T> typedIngredient) {
        throw new AssertionError();
    }

    @Shadow
    private @Nullable Object getGroupingUid(ITypedIngredient<T> typedIngredient) {
        throw new AssertionError();
    }

    @Shadow
    private void addToGroup(@Nullable Object groupingUid, ITypedIngredient<T> typedIngredient) {
        throw new AssertionError();
    }

    @Shadow
    private void replaceInGroup(@Nullable Object groupingUid, ITypedIngredient<T> oldIngredient, ITypedIngredient<T> newIngredient) {
        throw new AssertionError();
    }

    @Shadow
    private void removeFromGroup(@Nullable Object groupingUid, ITypedIngredient<T> typedIngredient) {
        throw new AssertionError();
    }

    /**
     * Ingredients whose uid is null are skipped. A new uid joins its group; a replaced one is
     * swapped in place when its grouping uid is unchanged, or else moved. Example: re-adding uid A
     * with its grouping changed from G1 to G2 removes the old entry from G1 and adds the new one
     * to G2.
     */
    @Overwrite
    public void add(ITypedIngredient<T> typedIngredient) {
        MixinApplied.mark("collect.RegisteredIngredientIndexMixin");
        Object uid = this.getUid(typedIngredient);
        if (uid == null) {
            return;
        }

        Object groupingUid = this.getGroupingUid(typedIngredient);
        synchronized (this) {
            ITypedIngredient<T> oldValue = this.ingredientsByUid.put(uid, typedIngredient);
            if (oldValue == null) {
                this.addToGroup(groupingUid, typedIngredient);
            } else {
                // The old grouping uid is computed again from the stored ingredient, since the uid
                // map keeps only the ingredient.
                Object oldGroupingUid = this.getGroupingUid(oldValue);
                if (Objects.equals(oldGroupingUid, groupingUid)) {
                    this.replaceInGroup(groupingUid, oldValue, typedIngredient);
                } else {
                    this.removeFromGroup(oldGroupingUid, oldValue);
                    this.addToGroup(groupingUid, typedIngredient);
                }
            }
        }
    }

    /**
     * Only an entry actually present is taken out of its group, and the grouping uid comes from
     * the stored ingredient, not from the argument.
     */
    @Overwrite
    public void remove(ITypedIngredient<T> typedIngredient) {
        Object uid = this.getUid(typedIngredient);
        if (uid == null) {
            return;
        }

        ITypedIngredient<T> removed;

        synchronized (this) {
            removed = this.ingredientsByUid.remove(uid);
        }

        if (removed == null) {
            return;
        }

        Object groupingUid = this.getGroupingUid(removed);
        synchronized (this) {
            this.removeFromGroup(groupingUid, removed);
        }
    }

    @Overwrite
    public @Nullable ITypedIngredient<T> getIngredientByUid(Object uid) {
        synchronized (this) {
            return this.ingredientsByUid.get(uid);
        }
    }

    /**
     * A direct key hit returns at once. Otherwise the unique id of each ingredient in the snapshot
     * is computed outside the lock and compared with uid, and the first match or an empty result
     * is returned.
     */
    @Overwrite
    public Optional<ITypedIngredient<T>> getByUid(String uid) {
        List<ITypedIngredient<T>> snapshot;
        synchronized (this) {
            ITypedIngredient<T> ingredient = ingredientsByUid.get(uid);
            if (ingredient != null) {
                return Optional.of(ingredient);
            }
            snapshot = new ArrayList<>(ingredientsByUid.values());
        }
        // fall back to searching a snapshot by unique id
        return snapshot.stream()
                .filter(ingredient -> uid.equals(
                        ingredientHelper.getUniqueId(ingredient.getIngredient(), UidContext.Ingredient))
                )
                .findFirst();
    }

    /**
     * A missing group gives an empty immutable list, not null.
     */
    @Overwrite
    public List<ITypedIngredient<T>> getIngredientsByGroupingUid(Object groupingUid) {
        synchronized (this) {
            List<ITypedIngredient<T>> ingredients = ingredientsByGroupingUid.get(groupingUid);
            if (ingredients == null) {
                return List.of();
            }
            return List.copyOf(ingredients);
        }
    }

    @Overwrite
    public Collection<ITypedIngredient<T>> getAllIngredients() {
        synchronized (this) {
            return List.copyOf(ingredientsByUid.values());
        }
    }
}
