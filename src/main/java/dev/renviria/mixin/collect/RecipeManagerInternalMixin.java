/*
 * Lets JEI's recipe manager register recipes, hide recipes and categories, and look up categories
 * from several threads. In the shown methods the hidden type set and the visible category cache
 * are read and written only under this instance's monitor. Each change that can alter which
 * categories are visible clears the cache and advances a clear counter. getRecipeCategoriesCached
 * reads the cache and counter together, builds a missing list outside the lock, and stores it only
 * if no clear happened in between. When focus links are deferred, addRecipes stores none, and
 * getFocusLinks builds them on first request and stores them.
 */
package dev.renviria.mixin.collect;

import dev.renviria.AsyncConfig;
import dev.renviria.MixinApplied;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.library.ingredients.RecipeIngredientSupplier;
import mezz.jei.library.recipes.PluginManager;
import mezz.jei.library.recipes.RecipeManagerInternal;
import mezz.jei.library.recipes.collect.RecipeMap;
import mezz.jei.library.recipes.collect.RecipeTypeData;
import mezz.jei.library.recipes.collect.RecipeTypeDataMap;
import mezz.jei.library.util.IngredientSupplierHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Guards the hidden recipe types and the visible category cache with this instance's
 * monitor, builds uncached category lists through {@link RecipeManagerInternalInvoker},
 * and can defer building focus links until they are first needed.
 */
@Mixin(value = RecipeManagerInternal.class, remap = false)
public abstract class RecipeManagerInternalMixin {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Read and changed only under this instance's monitor, in isCategoryHidden, hideRecipeCategory
     * and unhideRecipeCategory.
     */
    @Shadow
    private Set<RecipeType<?>> hiddenRecipeTypes;
    /**
     * Null until the default category query stores a list; renviria$clearVisibleCache sets it back
     * to null.
     */
    @Shadow
    private List<IRecipeCategory<?>> recipeCategoriesVisibleCache;
    @Shadow
    private RecipeTypeDataMap recipeTypeDataMap;
    @Shadow
    private EnumMap<RecipeIngredientRole, RecipeMap> recipeMaps;
    @Shadow
    private PluginManager pluginManager;
    @Shadow
    private IIngredientVisibility ingredientVisibility;
    @Shadow
    private IIngredientManager ingredientManager;
    @Shadow
    private Comparator<IRecipeCategory<?>> recipeCategoryComparator;
    @Shadow
    private List<IRecipeCategory<?>> recipeCategories;

    /** Moved on each clear of the visible category cache, under this instance's monitor. */
    @Unique
    private int renviria$visibleCacheClears;

    /** Clears the visible category cache; the caller holds this instance's monitor. */
    @Unique
    private void renviria$clearVisibleCache() {
        recipeCategoriesVisibleCache = null;
        // Advancing the counter tells a builder that read the old value that its list may be out
        // of date, so it will not store it.
        renviria$visibleCacheClears++;
    }

    @Shadow
    private <T> Stream<T> getRecipesStream(RecipeType<T> recipeType, IFocusGroup focuses, boolean includeHidden) {
        throw new AssertionError();
    }

    @Shadow
    public <T> Stream<Consumer<IIngredientAcceptor<?>>> getRecipeCatalystGroups(RecipeType<T> recipeType, boolean includeHidden) {
        throw new AssertionError();
    }

    @Shadow
    private <T> RecipeIngredientSupplier addRecipe(IRecipeCategory<T> recipeCategory, T recipe, Set<T> hiddenRecipes) {
        throw new AssertionError();
    }

    /**
     * Every category query that misses the cache goes through here, reaching the uncached builder
     * by casting this instance to the invoker interface.
     */
    private Stream<IRecipeCategory<?>> renviRiaUncachedCategories(Collection<IRecipeCategory<?>> recipeCategories,
        IFocusGroup focuses, boolean includeHidden) {
        return ((RecipeManagerInternalInvoker) this)
            .renviRiaRecipeCategoriesUncached(recipeCategories, focuses, includeHidden);
    }

    /**
     * addRecipe returns null for a recipe it did not add, and only the non-null ones are appended
     * to the type data in one batch. Example: five recipes, two of which give null, leave three in
     * addedRecipes, one addRecipes call and one cache clear. If all five give null, neither the
     * data nor the cache is touched.
     */
    @Overwrite
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes) {
        LOGGER.debug("Adding recipes: {}", recipeType);
        RecipeTypeData<T> recipeTypeData = recipeTypeDataMap.get(recipeType);
        IRecipeCategory<T> recipeCategory = recipeTypeData.getRecipeCategory();
        Set<T> hiddenRecipes = recipeTypeData.getHiddenRecipes();
        List<T> addedRecipes = new ArrayList<>(recipes.size());
        // The flag is read once, so every recipe in this batch takes the same path.
        boolean deferLinks = AsyncConfig.deferFocusLinks();
        for (T recipe : recipes) {
            RecipeIngredientSupplier ingredientSupplier = addRecipe(recipeCategory, recipe, hiddenRecipes);
            if (ingredientSupplier != null) {
                if (deferLinks) {
                    // focus links are built later, on first use in getFocusLinks
                    renviria$markDeferred();
                } else {
                    recipeTypeData.addFocusLinks(recipe, ingredientSupplier.getFocusLinks());
                }
                addedRecipes.add(recipe);
            }
        }

        if (!addedRecipes.isEmpty()) {
            recipeTypeData.addRecipes(addedRecipes);
            synchronized (this) {
                // a new recipe may make another category visible
                renviria$clearVisibleCache();
            }
        }
    }

    /**
     * Three checks run in turn, and any one marks the category hidden: an explicit hide of the
     * type, catalysts that exist but are all hidden, and no visible recipe for the given focuses.
     * A type with no catalysts at all skips the second check.
     */
    @Overwrite
    public boolean isCategoryHidden(IRecipeCategory<?> recipeCategory, mezz.jei.api.recipe.IFocusGroup focuses) {
        RecipeType<?> recipeType = recipeCategory.getRecipeType();
        synchronized (this) {
            // Synchronized to serialize with hideRecipeCategory()/unhideRecipeCategory().
            if (hiddenRecipeTypes.contains(recipeType)) {
                return true;
            }
        }
        // a category whose catalysts are all hidden is hidden as well
        if (getRecipeCatalystGroups(recipeType, true).findAny().isPresent()) {
            if (getRecipeCatalystGroups(recipeType, false).findAny().isEmpty()) {
                return true;
            }
        }
        Stream<?> visibleRecipes = getRecipesStream(recipeType, focuses, false);
        return visibleRecipes.findAny().isEmpty();
    }

    /** Only the default query (no categories, no focuses, visible only) is cached. */
    @Overwrite
    private Stream<IRecipeCategory<?>> getRecipeCategoriesCached(Collection<IRecipeCategory<?>> recipeCategories,
                                                          IFocusGroup focuses, boolean includeHidden) {
        if (recipeCategories.isEmpty() && focuses.isEmpty() && !includeHidden) {
            List<IRecipeCategory<?>> cached;
            int clears;
            // The cache and counter are read in one locked block, so the counter belongs to the
            // list that was seen.
            synchronized (this) {
                cached = recipeCategoriesVisibleCache;
                clears = renviria$visibleCacheClears;
            }
            if (cached == null) {
                // The list is built outside the lock, so the category walk does not block hiding
                // or unhiding; two threads that both saw null may each build one.
                cached = renviRiaUncachedCategories(recipeCategories, focuses, includeHidden).toList();
                // Example: a thread reads clears=4, then another hides a category and the counter
                // becomes 5; the first thread finishes its list, sees 5 != 4, and returns the list
                // without storing it.
                synchronized (this) {
                    // a list built over a change made meanwhile is returned but not kept
                    if (clears == renviria$visibleCacheClears) {
                        recipeCategoriesVisibleCache = cached;
                    }
                }
            }
            return cached.stream();
        } else {
            return renviRiaUncachedCategories(recipeCategories, focuses, includeHidden);
        }
    }

    /**
     * hiddenRecipes is the synchronized view from RecipeTypeData, so addAll runs under that view's
     * lock; the cache is then cleared under this monitor.
     */
    @Overwrite
    public <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> recipes) {
        RecipeTypeData<T> recipeTypeData = recipeTypeDataMap.get(recipeType);
        Set<T> hiddenRecipes = recipeTypeData.getHiddenRecipes();
        hiddenRecipes.addAll(recipes);
        synchronized (this) {
            // a hidden recipe may make other categories visible/hidden, clear cache
            renviria$clearVisibleCache();
        }
    }

    /**
     * Works like hideRecipes in reverse; removing recipes that were not hidden leaves the set
     * unchanged but still clears the cache.
     */
    @Overwrite
    public <T> void unhideRecipes(RecipeType<T> recipeType, Collection<T> recipes) {
        RecipeTypeData<T> recipeTypeData = recipeTypeDataMap.get(recipeType);
        Set<T> hiddenRecipes = recipeTypeData.getHiddenRecipes();
        hiddenRecipes.removeAll(recipes);
        synchronized (this) {
            // an unhidden recipe may make other categories visible/hidden, clear cache
            renviria$clearVisibleCache();
        }
    }

    /** Builds the links when none were stored; in deferred mode the result is stored for later calls. */
    @Overwrite
    private <T> List<RecipeIngredientSupplier.FocusLink> getFocusLinks(RecipeTypeData<T> recipeTypeData, T recipe) {
        // Null means no links are stored for this recipe yet.
        List<RecipeIngredientSupplier.FocusLink> focusLinks = recipeTypeData.getFocusLinks(recipe);
        if (focusLinks != null) {
            return focusLinks;
        }
        RecipeIngredientSupplier ingredientSupplier = IngredientSupplierHelper.getIngredientSupplier(recipe, recipeTypeData.getRecipeCategory(), this.ingredientManager, this.recipeMaps.keySet());
        List<RecipeIngredientSupplier.FocusLink> links = ingredientSupplier.getFocusLinks();
        // Outside deferred mode the built list is returned without being stored, so each later
        // call builds it again.
        if (AsyncConfig.deferFocusLinks()) {
            recipeTypeData.addFocusLinks(recipe, links);
        }
        return links;
    }

    /**
     * Records that deferred mode is in use and logs it; once the mark is set, later calls return
     * at the first check.
     */
    @Unique
    private static void renviria$markDeferred() {
        if (MixinApplied.isApplied("collect.DeferredFocusLinks")) return;
        MixinApplied.mark("collect.DeferredFocusLinks");
        LOGGER.info("JEI Async: focus links build on the first visibility query instead of at recipe registration");
    }

    /**
     * Adding the type and clearing the cache happen in one locked block, so no list built before
     * the hide can be stored after it.
     */
    @Overwrite
    public void hideRecipeCategory(RecipeType<?> recipeType) {
        synchronized (this) {
            this.hiddenRecipeTypes.add(recipeType);
            renviria$clearVisibleCache();
        }
    }

    /**
     * Validation is called before the lock is taken; the removal and the cache clear then happen
     * together under it.
     */
    @Overwrite
    public void unhideRecipeCategory(RecipeType<?> recipeType) {
        recipeTypeDataMap.validate(recipeType);
        synchronized (this) {
            this.hiddenRecipeTypes.remove(recipeType);
            renviria$clearVisibleCache();
        }
    }
}
