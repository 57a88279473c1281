// Stand-in for JEI's ListElement: a mutable ingredient list entry (ingredient and visibility).
package mezz.jei.gui.ingredients;

import mezz.jei.api.ingredients.ITypedIngredient;

public class ListElement<V> implements IListElement<V> {
    private volatile ITypedIngredient<V> typedIngredient;
    private volatile boolean visible = true;

    public ListElement(ITypedIngredient<V> typedIngredient) {
        this.typedIngredient = typedIngredient;
    }

    @Override
    public ITypedIngredient<V> getTypedIngredient() {
        return typedIngredient;
    }

    @Override
    public void setTypedIngredient(ITypedIngredient<V> typedIngredient) {
        this.typedIngredient = typedIngredient;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
