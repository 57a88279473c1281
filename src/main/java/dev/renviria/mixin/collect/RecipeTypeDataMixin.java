/*
 * Makes one recipe type's data usable from several threads by locking each shared collection on
 * itself. The recipe list is locked for reads and additions, the focus link map for puts and gets,
 * and the hidden set is reached through one synchronized view that is created on first use.
 * Readers of the recipe list get an immutable copy, and focus links are copied when stored.
 */
package dev.renviria.mixin.collect;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.library.ingredients.RecipeIngredientSupplier;
import mezz.jei.library.recipes.collect.RecipeTypeData;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Synchronizes access to the recipe list, the focus links and the hidden recipes.
 */
@Mixin(value = RecipeTypeData.class, remap = false)
public abstract class RecipeTypeDataMixin<T> {
    @Shadow
    private Map<T, List<RecipeIngredientSupplier.FocusLink>> focusLinks;
    @Shadow
    private List<T> recipes;
    @Shadow
    private Set<T> hiddenRecipes;
    @Unique
    private volatile Set<T> renviria$hiddenView;

    @Overwrite
    public List<T> getRecipes() {
        synchronized (this.recipes) {
            // List.copyOf does not accept null elements, so a null recipe in the list makes this
            // call throw.
            return List.copyOf(this.recipes);
        }
    }

    @Overwrite
    public void addRecipes(Collection<T> recipes) {
        synchronized (this.recipes) {
            this.recipes.addAll(recipes);
        }
    }

    @Overwrite
    public void addFocusLinks(T recipe, List<RecipeIngredientSupplier.FocusLink> links) {
        synchronized (this.focusLinks) {
            // A second call for the same recipe replaces the links stored earlier.
            this.focusLinks.put(recipe, List.copyOf(links));
        }
    }

    @Overwrite
    public @Nullable List<RecipeIngredientSupplier.FocusLink> getFocusLinks(T recipe) {
        synchronized (this.focusLinks) {
            return this.focusLinks.get(recipe);
        }
    }

    /** Returns one synchronized view of the hidden recipes, created on first use. */
    @Overwrite
    public Set<T> getHiddenRecipes() {
        // The volatile field lets later calls skip the lock. The second check inside the lock
        // keeps two first callers from each creating a separate view.
        Set<T> view = this.renviria$hiddenView;
        if (view != null) {
            return view;
        }
        synchronized (this.hiddenRecipes) {
            view = this.renviria$hiddenView;
            if (view == null) {
                view = Collections.synchronizedSet(this.hiddenRecipes);
                this.renviria$hiddenView = view;
            }
            return view;
        }
    }

}
