/*
 * Checks that, with JEI++ absent, JEI's RecipeGuiLayouts hands a simulated click straight to its
 * single recipe layout and that no log line matches the JEI++ pattern.
 */
package dev.renviria.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.renviria.InGame;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.common.input.IInputTarget;
import mezz.jei.common.input.UserInput;
import mezz.jei.gui.recipes.RecipeGuiLayouts;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Without JEI++, its hooks stay silent and JEI keeps its own input. */
@ExtendWith(InGame.class)
class JeiPlusPlusAbsentTest {

    @Test
    void recipeLayoutsKeepTheirInputAndNothingOfJeiPlusPlusShows() throws Exception {
        InGame.client();
        List<UserInput> reached = new ArrayList<>();
        RecipeGuiLayouts layouts = new RecipeGuiLayouts();
        // The one layout records every input it is asked about and always claims it, so the test
        // can see whether the click reached it.
        layouts.setRecipeLayouts(List.<IInputTarget>of((screen, input, keys) -> {
            reached.add(input);
            return Optional.of(execute -> {
            });
        }));
        UserInput click = new UserInput(new InputConstants.Key(InputConstants.Type.MOUSE, 0), 5, 5, 0, UserInput.InputType.SIMULATE);
        // A simulated left click at 5,5 with a null screen and key mappings must be taken, and the
        // layout must receive that same UserInput object.
        assertTrue(layouts.beginInput(null, click, null).isPresent());
        assertEquals(List.of(click), reached);
        assertFalse(InGame.logged("{}JEI++{}"));
    }
}
