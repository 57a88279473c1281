// Stand-in for JEI's IngredientManager: the registered ingredients, their helpers, runtime additions and listeners.
package mezz.jei.library.ingredients;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.common.util.ErrorUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IngredientManager implements IIngredientManager {
    private static final Logger LOG = LogManager.getLogger();

    private RegisteredIngredients registeredIngredients;
    private List<IIngredientListener> listeners = new ArrayList<>();

    public IngredientManager(RegisteredIngredients registeredIngredients) {
        this.registeredIngredients = registeredIngredients;
    }

    @Override
    public <V> Collection<V> getAllIngredients(IIngredientType<V> ingredientType) {
        return registeredIngredients.getIngredientInfo(ingredientType).getAllIngredients();
    }

    @Override
    public <V> IIngredientHelper<V> getIngredientHelper(V ingredient) {
        IIngredientType<V> ingredientType = getIngredientTypeChecked(ingredient)
            .orElseThrow(() -> new IllegalArgumentException("Unknown ingredient class: " + ingredient.getClass()));
        return getIngredientHelper(ingredientType);
    }

    @Override
    public <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType) {
        ErrorUtil.checkNotNull(ingredientType, "ingredientType");
        return registeredIngredients.getIngredientInfo(ingredientType).getIngredientHelper();
    }

    @Override
    public Collection<IIngredientType<?>> getRegisteredIngredientTypes() {
        return registeredIngredients.getIngredientTypes();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> Optional<IIngredientType<V>> getIngredientTypeChecked(V ingredient) {
        ErrorUtil.checkNotNull(ingredient, "ingredient");
        return Optional.ofNullable(registeredIngredients.getIngredientType((Class<? extends V>) ingredient.getClass()));
    }

    @Override
    public <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> ingredientType, V ingredient) {
        return Optional.ofNullable(TypedIngredient.createAndFilterInvalid(getIngredientHelper(ingredientType), ingredientType, ingredient, false));
    }

    @Override
    public <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
        ErrorUtil.checkNotNull(ingredientType, "ingredientType");
        ErrorUtil.checkNotEmpty(ingredients, "ingredients");
        IngredientInfo<V> ingredientInfo = registeredIngredients.getIngredientInfo(ingredientType);
        IIngredientHelper<V> ingredientHelper = ingredientInfo.getIngredientHelper();
        List<ITypedIngredient<V>> typedIngredients = new ArrayList<>(ingredients.size());
        for (V ingredient : ingredients) {
            if (!ingredientHelper.isIngredientOnServer(ingredient)) {
                LOG.warn("Attempted to add an Ingredient that is not on the server: {}", ingredientHelper.getErrorInfo(ingredient));
                continue;
            }
            ITypedIngredient<V> typedIngredient = TypedIngredient.createAndFilterInvalid(ingredientHelper, ingredientType, ingredient, false);
            if (typedIngredient != null) {
                typedIngredients.add(typedIngredient);
            }
        }
        LOG.info("Ingredients are being added at runtime: {} {}", ingredients.size(), ingredientType.getIngredientClass().getName());
        ingredientInfo.addIngredients(typedIngredients);
        listeners.forEach(listener -> listener.onIngredientsAdded(ingredientHelper, typedIngredients));
    }

    @Override
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
        ErrorUtil.checkNotNull(ingredientType, "ingredientType");
        ErrorUtil.checkNotEmpty(ingredients, "ingredients");
        IngredientInfo<V> ingredientInfo = registeredIngredients.getIngredientInfo(ingredientType);
        IIngredientHelper<V> ingredientHelper = ingredientInfo.getIngredientHelper();
        LOG.info("Ingredients are being removed at runtime: {} {}", ingredients.size(), ingredientType.getIngredientClass().getName());
        List<ITypedIngredient<V>> typedIngredients = TypedIngredient.createAndFilterInvalidNonnullList(this, ingredientType, ingredients, false);
        ingredientInfo.removeIngredients(typedIngredients);
        listeners.forEach(listener -> listener.onIngredientsRemoved(ingredientHelper, typedIngredients));
    }

    @Override
    public void registerIngredientListener(IIngredientListener listener) {
        ErrorUtil.checkNotNull(listener, "listener");
        listeners.add(listener);
    }

    public void onRuntimeStopped() {
        listeners.clear();
    }
}
