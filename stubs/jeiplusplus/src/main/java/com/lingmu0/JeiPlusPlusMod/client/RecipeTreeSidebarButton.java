// Stand-in for JEI++'s RecipeTreeSidebarButton: the button beside JEI's bookmark button that opens the recipe tree.
// Built, like JEI++, on the GuiIconToggleButton that JEI 15.71 removed.
package com.lingmu0.JeiPlusPlusMod.client;

import mezz.jei.gui.elements.GuiIconToggleButton;
import mezz.jei.gui.input.UserInput;

import net.minecraft.client.Minecraft;

public class RecipeTreeSidebarButton extends GuiIconToggleButton {
    @Override
    protected boolean onMouseClicked(UserInput input) {
        if (input.getKey().m_84873_() != 0) {
            return false;
        }
        if (!input.isSimulate()) {
            Minecraft.m_91087_().f_91080_ = new RecipeTreeScreen();
        }
        return true;
    }
}
