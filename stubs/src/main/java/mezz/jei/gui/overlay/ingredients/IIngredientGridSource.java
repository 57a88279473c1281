// Stand-in for JEI's IIngredientGridSource: supplies the elements of the ingredient grid and reports changes.
package mezz.jei.gui.overlay.ingredients;

import java.util.List;

import mezz.jei.gui.overlay.elements.IElement;

public interface IIngredientGridSource {
    List<IElement<?>> getElements();

    void addSourceListChangedListener(SourceListChangedListener listener);

    interface SourceListChangedListener {
        void onSourceListChanged();
    }
}
