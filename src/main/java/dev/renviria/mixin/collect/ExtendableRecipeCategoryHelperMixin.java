package dev.renviria.mixin.collect;

import dev.renviria.MixinApplied;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import mezz.jei.api.recipe.category.extensions.IRecipeCategoryExtension;
import mezz.jei.library.recipes.ExtendableRecipeCategoryHelper;

import org.apache.logging.log4j.LogManager;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Makes JEI's {@code ExtendableRecipeCategoryHelper} safe to use from several threads.
 *
 * <ul>
 *   <li>{@code addRecipeExtensionFactory}: registration runs under the helper
 *       monitor, and a second factory for an already handled class is ignored
 *       with a warning instead of added.
 *   <li>{@code getOptionalRecipeExtension}: the cache lookup and the handler choice
 *       run under the monitor, the extension itself is built outside it, and the
 *       cache is re-checked before storing so a concurrent miss keeps the first result.
 * </ul>
 *
 * <p>Null results are cached as well.
 */
@Mixin(value = ExtendableRecipeCategoryHelper.class, remap = false)
public abstract class ExtendableRecipeCategoryHelperMixin<T, W extends IRecipeCategoryExtension> {
    @Shadow private List<ExtendableRecipeCategoryHelper.RecipeHandler<? extends T, ? extends W>> recipeHandlers;
    @Shadow private Set<Class<? extends T>> handledClasses;
    @Shadow private Map<T, @Nullable W> cache;
    @Shadow private Class<? extends T> expectedRecipeClass;

    @Shadow
    private <R extends T> Optional<ExtendableRecipeCategoryHelper.RecipeHandler<R, W>> getBestRecipeHandler(R recipe) {
        // Mixin binds this to the target's own method, so this body is never run.
        throw new AssertionError();
    }

    /**
     * The list append and the handledClasses add happen together under the monitor.
     */
    @Overwrite
    public <R extends T> void addRecipeExtensionFactory(Class<? extends R> recipeClass, @Nullable Predicate<R> extensionFilter, Function<R, ? extends W> recipeExtensionFactory) {
        // This is called on every registration, outside the monitor.
        MixinApplied.mark("collect.ExtendableRecipeCategoryHelperMixin");
        synchronized (this) {
            // The class check comes before any state change, so a rejected class leaves both
            // collections untouched.
            if (!this.expectedRecipeClass.isAssignableFrom(recipeClass)) {
                throw new IllegalArgumentException("Recipe handlers must handle a specific class. Needed: " + this.expectedRecipeClass + " Got: " + recipeClass);
            }
            // The first factory registered for a class wins. Later ones are only logged.
            if (!this.handledClasses.contains(recipeClass)) {
                this.handledClasses.add(recipeClass);
                this.recipeHandlers.add(new ExtendableRecipeCategoryHelper.RecipeHandler(recipeClass, extensionFilter, recipeExtensionFactory));
            } else {
                LogManager.getLogger().warn("JEI Async: kept the existing recipe extension for {}", recipeClass.getName());
            }
        }
    }

    /**
     * Extensions are produced by third-party factories, so they are built outside
     * the helper monitor; the short critical sections keep the cache consistent.
     */
    @Overwrite
    public <R extends T> Optional<W> getOptionalRecipeExtension(R recipe) {
        ExtendableRecipeCategoryHelper.RecipeHandler<R, W> handler;
        synchronized (this) {
            // Check containsKey rather than get, because null extensions are cached too. A cached
            // null means "no extension" and must not trigger another build.
            if (this.cache.containsKey(recipe)) {
                return Optional.ofNullable(this.cache.get(recipe));
            }
            // raw cast: the shadowed return type cannot be narrowed otherwise
            handler = (ExtendableRecipeCategoryHelper.RecipeHandler) getBestRecipeHandler(recipe).orElse(null);
        }
        // Outside the monitor: may call into third-party code.
        Optional<W> result = handler == null ? Optional.empty() : Optional.ofNullable(handler.apply(recipe));
        // Two threads that missed together both build an extension. Whichever reaches here second
        // returns the stored value and discards its own, so every caller sees one result per
        // recipe.
        synchronized (this) {
            if (this.cache.containsKey(recipe)) {
                return Optional.ofNullable(this.cache.get(recipe));
            }
            // A null is stored when no handler matches or when the factory returns null.
            this.cache.put(recipe, result.orElse(null));
        }
        return result;
    }
}
