// Stand-in for JEI's RecipeGuiLayouts: the recipe layouts shown on a recipe page, taking input in turn.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.common.input.IInputTarget;
import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.UserInput;
import mezz.jei.common.input.interaction.IInputInteraction;
import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.client.gui.screens.Screen;

public class RecipeGuiLayouts implements IInputTarget {
    private final List<IInputTarget> layouts = new ArrayList<>();

    public void setRecipeLayouts(List<? extends IInputTarget> recipeLayouts) {
        layouts.clear();
        layouts.addAll(recipeLayouts);
    }

    /** Where the layouts are shown: one under another, 60 high each, on a recipe page centered in the 427x240 window. */
    public ImmutableRect2i getRecipeLayoutsArea() {
        return new ImmutableRect2i(125, 40, 176, 60 * layouts.size());
    }

    @Override
    public Optional<IInputInteraction> beginInput(Screen prevScreen, UserInput input, IInternalKeyMappings keys) {
        for (IInputTarget layout : layouts) {
            Optional<IInputInteraction> interaction = layout.beginInput(prevScreen, input, keys);
            if (interaction.isPresent()) {
                return interaction;
            }
        }
        return Optional.empty();
    }
}
