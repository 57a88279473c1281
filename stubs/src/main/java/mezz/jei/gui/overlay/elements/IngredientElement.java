// Stand-in for JEI's IngredientElement: a grid entry showing one ingredient.
package mezz.jei.gui.overlay.elements;

import mezz.jei.api.ingredients.ITypedIngredient;

public class IngredientElement<T> implements IElement<T> {
    private final ITypedIngredient<T> ingredient;

    public IngredientElement(ITypedIngredient<T> ingredient) {
        this.ingredient = ingredient;
    }

    @Override
    public ITypedIngredient<T> getTypedIngredient() {
        return ingredient;
    }
}
