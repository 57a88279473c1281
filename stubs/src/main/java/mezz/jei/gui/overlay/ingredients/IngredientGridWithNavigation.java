// Stand-in for JEI's IngredientGridWithNavigation: the ingredient grid with its page buttons, laid out in an area.
package mezz.jei.gui.overlay.ingredients;

import mezz.jei.common.util.ImmutableRect2i;

public class IngredientGridWithNavigation {
    private static final int BUTTON_HEIGHT = 20;

    private ImmutableRect2i backgroundArea = ImmutableRect2i.EMPTY;
    private ImmutableRect2i backButtonArea = ImmutableRect2i.EMPTY;

    /** Puts the navigation row (back button on the left) on top of the given area, the grid below it. */
    public void updateBounds(ImmutableRect2i availableArea) {
        this.backgroundArea = availableArea;
        this.backButtonArea = new ImmutableRect2i(availableArea.getX(), availableArea.getY(), BUTTON_HEIGHT, BUTTON_HEIGHT);
    }

    public ImmutableRect2i getBackgroundArea() {
        return backgroundArea;
    }

    public ImmutableRect2i getBackButtonArea() {
        return backButtonArea;
    }
}
