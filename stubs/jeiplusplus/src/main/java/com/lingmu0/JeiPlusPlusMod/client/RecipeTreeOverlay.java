// Stand-in for JEI++'s RecipeTreeOverlay: the "add to recipe tree" button drawn over JEI's recipe layouts.
package com.lingmu0.JeiPlusPlusMod.client;

import com.lingmu0.JeiPlusPlusMod.JeiPlusPlusConfig;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.recipes.RecipeGuiLayouts;

public final class RecipeTreeOverlay {
    private static final int BUTTON_SIZE = 10;

    private RecipeTreeOverlay() {
    }

    /** The button in the top right corner of the recipe layouts' area; none without layouts. */
    private static ImmutableRect2i buttonArea(RecipeGuiLayouts layouts) {
        ImmutableRect2i area = layouts.getRecipeLayoutsArea();
        return area.isEmpty() ? ImmutableRect2i.EMPTY
                : new ImmutableRect2i(area.getX() + area.getWidth() - BUTTON_SIZE, area.getY(), BUTTON_SIZE, BUTTON_SIZE);
    }

    /** With the tree on, a left click on the button adds the shown recipes to the tree session. */
    public static boolean click(RecipeGuiLayouts layouts, double mouseX, double mouseY, int button) {
        if (button != 0 || !JeiPlusPlusConfig.RECIPE_TREE_ENABLED.get() || !buttonArea(layouts).contains(mouseX, mouseY)) {
            return false;
        }
        RecipeTreeSession.add(layouts);
        return true;
    }
}
