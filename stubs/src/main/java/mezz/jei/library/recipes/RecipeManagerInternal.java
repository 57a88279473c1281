// Stand-in for JEI's RecipeManagerInternal: recipes by type, their ingredient maps, catalysts, hidden recipes and categories.
package mezz.jei.library.recipes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.library.ingredients.RecipeIngredientSupplier;
import mezz.jei.library.recipes.collect.RecipeMap;
import mezz.jei.library.recipes.collect.RecipeTypeData;
import mezz.jei.library.recipes.collect.RecipeTypeDataMap;
import mezz.jei.library.util.IngredientSupplierHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class RecipeManagerInternal {
    private static final Logger LOG = LogManager.getLogger();

    private List<IRecipeCategory<?>> recipeCategories;
    private Set<RecipeType<?>> hiddenRecipeTypes = new HashSet<>();
    private @Nullable List<IRecipeCategory<?>> recipeCategoriesVisibleCache;
    private RecipeTypeDataMap recipeTypeDataMap;
    private EnumMap<RecipeIngredientRole, RecipeMap> recipeMaps = new EnumMap<>(RecipeIngredientRole.class);
    private PluginManager pluginManager;
    private IIngredientVisibility ingredientVisibility;
    private IIngredientManager ingredientManager;
    private Comparator<IRecipeCategory<?>> recipeCategoryComparator;

    public RecipeManagerInternal(List<IRecipeCategory<?>> recipeCategories, Map<RecipeType<?>, List<ITypedIngredient<?>>> recipeCatalysts,
                                 IIngredientManager ingredientManager, IIngredientVisibility ingredientVisibility) {
        this.recipeCategories = List.copyOf(recipeCategories);
        this.ingredientManager = ingredientManager;
        this.ingredientVisibility = ingredientVisibility;
        List<RecipeType<?>> typeOrder = this.recipeCategories.stream().<RecipeType<?>>map(IRecipeCategory::getRecipeType).toList();
        // Categories are ordered only by their place in the constructor's list, whereas JEI orders
        // them through its recipe category sorting config.
        Comparator<RecipeType<?>> recipeTypeComparator = Comparator.comparingInt(typeOrder::indexOf);
        this.recipeCategoryComparator = Comparator.comparing(IRecipeCategory::getRecipeType, recipeTypeComparator);
        this.recipeTypeDataMap = new RecipeTypeDataMap(this.recipeCategories, recipeCatalysts);
        for (RecipeIngredientRole role : RecipeIngredientRole.values()) {
            recipeMaps.put(role, new RecipeMap(recipeTypeComparator, ingredientManager));
        }
        // Unlike JEI, whose plugin manager also consults each registered recipe manager plugin,
        // this stub answers focused lookups only from the per-role recipe maps.
        this.pluginManager = new PluginManager(recipeMaps);
        // a catalyst shown or hidden may show or hide its category
        ingredientVisibility.registerListener(new IIngredientVisibility.IListener() {
            @Override
            public <V> void onIngredientVisibilityChanged(ITypedIngredient<V> ingredient, boolean visible) {
                recipeCategoriesVisibleCache = null;
            }

            @Override
            public <V> void onIngredientsVisibilityChanged(Collection<ITypedIngredient<V>> ingredients, Collection<UidContext> contexts, boolean visible) {
                recipeCategoriesVisibleCache = null;
            }
        });
    }

    public <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes) {
        LOG.debug("Adding recipes: {}", recipeType);
        RecipeTypeData<T> recipeTypeData = recipeTypeDataMap.get(recipeType);
        IRecipeCategory<T> recipeCategory = recipeTypeData.getRecipeCategory();
        Set<T> hiddenRecipes = recipeTypeData.getHiddenRecipes();
        List<T> addedRecipes = new ArrayList<>(recipes.size());
        for (T recipe : recipes) {
            RecipeIngredientSupplier ingredientSupplier = addRecipe(recipeCategory, recipe, hiddenRecipes);
            if (ingredientSupplier != null) {
                recipeTypeData.addFocusLinks(recipe, ingredientSupplier.getFocusLinks());
                addedRecipes.add(recipe);
            }
        }
        if (!addedRecipes.isEmpty()) {
            recipeTypeData.addRecipes(addedRecipes);
            recipeCategoriesVisibleCache = null;
        }
    }

    private <T> @Nullable RecipeIngredientSupplier addRecipe(IRecipeCategory<T> recipeCategory, T recipe, Set<T> hiddenRecipes) {
        RecipeType<T> recipeType = recipeCategory.getRecipeType();
        if (!recipeCategory.isHandled(recipe)) {
            LOG.debug("Recipe not handled by category {}: {}", recipeType, recipe);
            return null;
        }
        RecipeIngredientSupplier ingredientSupplier;
        try {
            ingredientSupplier = IngredientSupplierHelper.getIngredientSupplier(recipe, recipeCategory, ingredientManager, recipeMaps.keySet());
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Found a broken recipe in category {}: {}", recipeType, recipe, e);
            return null;
        }
        for (Map.Entry<RecipeIngredientRole, RecipeMap> entry : recipeMaps.entrySet()) {
            entry.getValue().addRecipe(recipe, recipeType, ingredientSupplier.getIngredients(entry.getKey()));
        }
        // a recipe whose outputs are all hidden ingredients starts hidden
        List<ITypedIngredient<?>> outputs = ingredientSupplier.getIngredients(RecipeIngredientRole.OUTPUT);
        if (!outputs.isEmpty() && outputs.stream().noneMatch(output -> ingredientVisibility.isIngredientVisible(output))) {
            hiddenRecipes.add(recipe);
        }
        return ingredientSupplier;
    }

    public void compact() {
        recipeMaps.values().forEach(RecipeMap::compact);
    }

    public boolean isCategoryHidden(IRecipeCategory<?> recipeCategory, IFocusGroup focuses) {
        RecipeType<?> recipeType = recipeCategory.getRecipeType();
        if (hiddenRecipeTypes.contains(recipeType)) {
            return true;
        }
        if (getRecipeCatalystGroups(recipeType, true).findAny().isPresent()
            && getRecipeCatalystGroups(recipeType, false).findAny().isEmpty()) {
            return true;
        }
        return getRecipesStream(recipeType, focuses, false).findAny().isEmpty();
    }

    public Stream<IRecipeCategory<?>> getRecipeCategories(Collection<IRecipeCategory<?>> recipeCategories, IFocusGroup focuses, boolean includeHidden) {
        return getRecipeCategoriesCached(recipeCategories, focuses, includeHidden);
    }

    private Stream<IRecipeCategory<?>> getRecipeCategoriesCached(Collection<IRecipeCategory<?>> recipeCategories, IFocusGroup focuses, boolean includeHidden) {
        if (recipeCategories.isEmpty() && focuses.isEmpty() && !includeHidden) {
            if (recipeCategoriesVisibleCache == null) {
                recipeCategoriesVisibleCache = getRecipeCategoriesUncached(recipeCategories, focuses, includeHidden).toList();
            }
            return recipeCategoriesVisibleCache.stream();
        }
        return getRecipeCategoriesUncached(recipeCategories, focuses, includeHidden);
    }

    private Stream<IRecipeCategory<?>> getRecipeCategoriesUncached(Collection<IRecipeCategory<?>> recipeCategories, IFocusGroup focuses, boolean includeHidden) {
        Stream<IRecipeCategory<?>> categories = recipeCategories.isEmpty() ? this.recipeCategories.stream() : recipeCategories.stream();
        if (!focuses.isEmpty()) {
            Set<RecipeType<?>> focusTypes = pluginManager.getRecipeTypes(focuses).collect(Collectors.toSet());
            categories = categories.filter(category -> focusTypes.contains(category.getRecipeType()));
        }
        if (!includeHidden) {
            categories = categories.filter(category -> !isCategoryHidden(category, focuses));
        }
        return categories.sorted(recipeCategoryComparator);
    }

    public <T> Stream<T> getRecipes(RecipeType<T> recipeType, IFocusGroup focuses, boolean includeHidden) {
        return getRecipesStream(recipeType, focuses, includeHidden);
    }

    private <T> Stream<T> getRecipesStream(RecipeType<T> recipeType, IFocusGroup focuses, boolean includeHidden) {
        RecipeTypeData<T> recipeTypeData = recipeTypeDataMap.get(recipeType);
        Stream<T> recipes = pluginManager.getRecipes(recipeTypeData, focuses);
        if (!focuses.isEmpty()) {
            recipes = recipes.filter(recipe -> matchesFocuses(getFocusLinks(recipeTypeData, recipe), focuses));
        }
        if (!includeHidden) {
            Set<T> hiddenRecipes = recipeTypeData.getHiddenRecipes();
            recipes = recipes.filter(recipe -> !hiddenRecipes.contains(recipe));
        }
        return recipes;
    }

    private boolean matchesFocuses(List<RecipeIngredientSupplier.FocusLink> focusLinks, IFocusGroup focuses) {
        for (IFocus<?> focus : focuses.getAllFocuses()) {
            Object focusUid = getUid(focus.getTypedValue());
            boolean linked = focusLinks.stream()
                .filter(link -> link.role() == focus.getRole())
                .flatMap(link -> link.ingredients().stream())
                .anyMatch(ingredient -> ingredient.getType() == focus.getTypedValue().getType() && focusUid.equals(getUid(ingredient)));
            if (!linked) {
                return false;
            }
        }
        return true;
    }

    private <V> Object getUid(ITypedIngredient<V> typedIngredient) {
        return ingredientManager.getIngredientHelper(typedIngredient.getType()).getUid(typedIngredient.getIngredient(), UidContext.Recipe);
    }

    private <T> List<RecipeIngredientSupplier.FocusLink> getFocusLinks(RecipeTypeData<T> recipeTypeData, T recipe) {
        List<RecipeIngredientSupplier.FocusLink> focusLinks = recipeTypeData.getFocusLinks(recipe);
        if (focusLinks != null) {
            return focusLinks;
        }
        return IngredientSupplierHelper.getIngredientSupplier(recipe, recipeTypeData.getRecipeCategory(), ingredientManager, recipeMaps.keySet())
            .getFocusLinks();
    }

    public <T> Stream<Consumer<IIngredientAcceptor<?>>> getRecipeCatalystGroups(RecipeType<T> recipeType, boolean includeHidden) {
        RecipeTypeData<T> recipeTypeData = recipeTypeDataMap.get(recipeType);
        return recipeTypeData.getRecipeCatalysts().stream()
            .filter(catalyst -> includeHidden || ingredientVisibility.isIngredientVisible(catalyst))
            .map(catalyst -> acceptor -> addCatalyst(acceptor, catalyst));
    }

    private static <V> void addCatalyst(IIngredientAcceptor<?> acceptor, ITypedIngredient<V> catalyst) {
        acceptor.addIngredient(catalyst.getType(), catalyst.getIngredient());
    }

    public <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> recipes) {
        recipeTypeDataMap.get(recipeType).getHiddenRecipes().addAll(recipes);
        recipeCategoriesVisibleCache = null;
    }

    public <T> void unhideRecipes(RecipeType<T> recipeType, Collection<T> recipes) {
        recipeTypeDataMap.get(recipeType).getHiddenRecipes().removeAll(recipes);
        recipeCategoriesVisibleCache = null;
    }

    public void hideRecipeCategory(RecipeType<?> recipeType) {
        hiddenRecipeTypes.add(recipeType);
        recipeCategoriesVisibleCache = null;
    }

    public void unhideRecipeCategory(RecipeType<?> recipeType) {
        recipeTypeDataMap.validate(recipeType);
        hiddenRecipeTypes.remove(recipeType);
        recipeCategoriesVisibleCache = null;
    }
}
