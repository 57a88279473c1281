// Stand-in for JEI's IListElement: one ingredient of the ingredient list, with its visibility.
package mezz.jei.gui.ingredients;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IListElement<V> {
    ITypedIngredient<V> getTypedIngredient();

    void setTypedIngredient(ITypedIngredient<V> typedIngredient);

    boolean isVisible();

    void setVisible(boolean visible);
}
