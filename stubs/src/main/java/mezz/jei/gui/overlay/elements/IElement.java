// Stand-in for JEI's IElement: one entry shown in the ingredient grid.
package mezz.jei.gui.overlay.elements;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IElement<T> {
    ITypedIngredient<T> getTypedIngredient();
}
