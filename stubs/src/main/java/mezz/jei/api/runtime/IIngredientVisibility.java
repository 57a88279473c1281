// Stand-in for JEI's IIngredientVisibility: whether ingredients are hidden, with change listeners.
package mezz.jei.api.runtime;

import java.util.Collection;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;

public interface IIngredientVisibility {
    <V> boolean isIngredientVisible(ITypedIngredient<V> ingredient);

    void registerListener(IListener listener);

    interface IListener {
        <V> void onIngredientVisibilityChanged(ITypedIngredient<V> ingredient, boolean visible);

        default <V> void onIngredientsVisibilityChanged(Collection<ITypedIngredient<V>> ingredients, Collection<UidContext> contexts, boolean visible) {
            for (ITypedIngredient<V> ingredient : ingredients) {
                onIngredientVisibilityChanged(ingredient, visible);
            }
        }
    }
}
