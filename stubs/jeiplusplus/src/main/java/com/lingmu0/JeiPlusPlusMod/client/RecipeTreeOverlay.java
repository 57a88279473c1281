// Stand-in for JEI++'s RecipeTreeOverlay: the "add to recipe tree" button drawn over JEI's recipe layouts.
package com.lingmu0.JeiPlusPlusMod.client;

import com.lingmu0.JeiPlusPlusMod.JeiPlusPlusConfig;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.recipes.RecipeGuiLayouts;

public final class RecipeTreeOverlay {
    private static volatile ImmutableRect2i buttonArea = ImmutableRect2i.EMPTY;

    private RecipeTreeOverlay() {
    }

    public static void setButtonArea(ImmutableRect2i area) {
        buttonArea = area;
    }

    /** With the tree on, a left click on the button adds the shown recipes to the tree session. */
    public static boolean click(RecipeGuiLayouts layouts, double mouseX, double mouseY, int button) {
        if (button != 0 || !JeiPlusPlusConfig.RECIPE_TREE_ENABLED.get() || !buttonArea.contains(mouseX, mouseY)) {
            return false;
        }
        RecipeTreeSession.add(layouts);
        return true;
    }
}
