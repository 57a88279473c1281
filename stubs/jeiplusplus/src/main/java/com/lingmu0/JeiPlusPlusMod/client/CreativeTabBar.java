// Stand-in for JEI++'s CreativeTabBar: a row of creative tab buttons beside the grid's back button; click or
// scroll selects a tab of the feature source. Built on the UserInput that JEI 15.71 moved to mezz.jei.common.input.
package com.lingmu0.JeiPlusPlusMod.client;

import java.util.Optional;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.input.UserInput;

public final class CreativeTabBar {
    private static final int TAB_WIDTH = 20;

    private CreativeTabBar() {
    }

    /** The bar fills the navigation row right of the back button. */
    public static ImmutableRect2i getArea(ImmutableRect2i backgroundArea, ImmutableRect2i backButtonArea) {
        int x = backButtonArea.getX() + backButtonArea.getWidth();
        int width = backgroundArea.getX() + backgroundArea.getWidth() - x;
        if (width <= 0 || backButtonArea.isEmpty()) {
            return ImmutableRect2i.EMPTY;
        }
        return new ImmutableRect2i(x, backButtonArea.getY(), width, backButtonArea.getHeight());
    }

    private static boolean handleClick(IngredientListFeatureSource source, ImmutableRect2i area, UserInput input) {
        if (!input.isMouseInput() || !area.contains(input.getMouseX(), input.getMouseY())) {
            return false;
        }
        int tab = (int) ((input.getMouseX() - area.getX()) / TAB_WIDTH);
        if (tab >= source.getTabCount()) {
            return false;
        }
        if (!input.isSimulate()) {
            source.selectTab(tab);
        }
        return true;
    }

    private static Optional<Integer> handleScroll(IngredientListFeatureSource source, ImmutableRect2i area,
                                                  double mouseX, double mouseY, double scrollY, boolean apply) {
        if (scrollY == 0 || !area.contains(mouseX, mouseY)) {
            return Optional.empty();
        }
        int tab = Math.max(0, Math.min(source.getTabCount() - 1, source.getSelectedTab() - (int) Math.signum(scrollY)));
        if (apply) {
            source.selectTab(tab);
        }
        return Optional.of(tab);
    }
}
