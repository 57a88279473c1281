// Stand-in for JEI++'s RecipeTreeScreen: the screen showing the recipe tree of the session.
package com.lingmu0.JeiPlusPlusMod.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RecipeTreeScreen extends Screen {
    public RecipeTreeScreen() {
        super(Component.m_237113_("Recipe Tree"));
    }
}
