// Stand-in for JEI's ExtendableRecipeCategoryHelper: per recipe class, the factory of a category's recipe extensions.
package mezz.jei.library.recipes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import mezz.jei.api.recipe.category.extensions.IRecipeCategoryExtension;

import org.jetbrains.annotations.Nullable;

public class ExtendableRecipeCategoryHelper<T, W extends IRecipeCategoryExtension> {
    private List<RecipeHandler<? extends T, ? extends W>> recipeHandlers = new ArrayList<>();
    private Set<Class<? extends T>> handledClasses = new HashSet<>();
    private Map<T, @Nullable W> cache = new HashMap<>();
    private Class<? extends T> expectedRecipeClass;

    public ExtendableRecipeCategoryHelper(Class<? extends T> expectedRecipeClass) {
        this.expectedRecipeClass = expectedRecipeClass;
    }

    public <R extends T> void addRecipeExtensionFactory(Class<? extends R> recipeClass, @Nullable Predicate<R> extensionFilter,
                                                        Function<R, ? extends W> recipeExtensionFactory) {
        if (!expectedRecipeClass.isAssignableFrom(recipeClass)) {
            throw new IllegalArgumentException("Recipe handlers must handle a specific class. Needed: " + expectedRecipeClass + " Got: " + recipeClass);
        }
        if (!handledClasses.add(recipeClass)) {
            throw new IllegalArgumentException("A Recipe Handler has already been registered for: " + recipeClass.getName());
        }
        recipeHandlers.add(new RecipeHandler<>(recipeClass, extensionFilter, recipeExtensionFactory));
    }

    public <R extends T> Optional<W> getOptionalRecipeExtension(R recipe) {
        if (cache.containsKey(recipe)) {
            return Optional.ofNullable(cache.get(recipe));
        }
        W extension = getBestRecipeHandler(recipe).map(handler -> handler.apply(recipe)).orElse(null);
        cache.put(recipe, extension);
        return Optional.ofNullable(extension);
    }

    @SuppressWarnings("unchecked")
    private <R extends T> Optional<RecipeHandler<R, W>> getBestRecipeHandler(R recipe) {
        RecipeHandler<R, W> best = null;
        for (RecipeHandler<? extends T, ? extends W> handler : recipeHandlers) {
            if (handler.recipeClass.isInstance(recipe) && handler.accepts(recipe)
                && (best == null || best.recipeClass.isAssignableFrom(handler.recipeClass))) {
                best = (RecipeHandler<R, W>) handler;
            }
        }
        return Optional.ofNullable(best);
    }

    public static class RecipeHandler<T, W extends IRecipeCategoryExtension> {
        private final Class<? extends T> recipeClass;
        private final @Nullable Predicate<T> extensionFilter;
        private final Function<T, ? extends W> factory;

        public RecipeHandler(Class<? extends T> recipeClass, @Nullable Predicate<T> extensionFilter, Function<T, ? extends W> factory) {
            this.recipeClass = recipeClass;
            this.extensionFilter = extensionFilter;
            this.factory = factory;
        }

        private boolean accepts(Object recipe) {
            return extensionFilter == null || extensionFilter.test(recipeClass.cast(recipe));
        }

        public W apply(T recipe) {
            return factory.apply(recipe);
        }
    }
}
