// Stand-in for JEI's IngredientVisibility: whether an ingredient is shown, and the listeners told about changes.
package mezz.jei.library.ingredients;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;

public class IngredientVisibility implements IIngredientVisibility {
    private IngredientBlacklistInternal blacklist;
    private IIngredientManager ingredientManager;
    private List<IIngredientVisibility.IListener> listeners = new ArrayList<>();

    public IngredientVisibility(IngredientBlacklistInternal blacklist, IIngredientManager ingredientManager) {
        this.blacklist = blacklist;
        this.ingredientManager = ingredientManager;
        blacklist.registerIngredientVisibility(this);
    }

    /**
     * This stub checks only the API blacklist. JEI's own class also hides ingredients that the
     * edit-mode config file hides.
     */
    @Override
    public <V> boolean isIngredientVisible(ITypedIngredient<V> typedIngredient) {
        IIngredientHelper<V> ingredientHelper = ingredientManager.getIngredientHelper(typedIngredient.getType());
        return !blacklist.isIngredientBlacklistedByApi(typedIngredient, ingredientHelper, UidContext.Ingredient);
    }

    @Override
    public void registerListener(IIngredientVisibility.IListener listener) {
        listeners.add(listener);
    }

    public <V> void notifyListeners(Collection<ITypedIngredient<V>> ingredients, boolean visible) {
        notifyListeners(ingredients, Set.of(UidContext.values()), visible);
    }

    public <V> void notifyListeners(Collection<ITypedIngredient<V>> ingredients, Collection<UidContext> contexts, boolean visible) {
        for (IIngredientVisibility.IListener listener : listeners) {
            listener.onIngredientsVisibilityChanged(ingredients, contexts, visible);
        }
    }

    public void onRuntimeStopped() {
        listeners.clear();
    }
}
