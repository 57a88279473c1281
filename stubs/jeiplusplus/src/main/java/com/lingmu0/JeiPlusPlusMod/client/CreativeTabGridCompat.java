// Stand-in for JEI++'s CreativeTabGridCompat: puts the creative tab bar's clicks and scrolls before the ingredient
// grid's own input handler (JEI before 15.71).
package com.lingmu0.JeiPlusPlusMod.client;

import java.lang.reflect.Field;
import java.util.Optional;

import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.input.IUserInputHandler;
import mezz.jei.gui.input.UserInput;
import mezz.jei.gui.overlay.ingredients.IngredientGridWithNavigation;

import net.minecraft.client.gui.screens.Screen;

public final class CreativeTabGridCompat {
    private CreativeTabGridCompat() {
    }

    public static IUserInputHandler wrapInput(Object grid, IUserInputHandler handler) {
        return new CreativeTabInputHandler((IngredientGridWithNavigation) grid, handler);
    }

    static final class CreativeTabInputHandler implements IUserInputHandler {
        private final IngredientGridWithNavigation grid;
        private final IUserInputHandler handler;

        CreativeTabInputHandler(IngredientGridWithNavigation grid, IUserInputHandler handler) {
            this.grid = grid;
            this.handler = handler;
        }

        @Override
        public Optional<IUserInputHandler> handleUserInput(Screen screen, UserInput input, IInternalKeyMappings keys) {
            ImmutableRect2i area = CreativeTabBar.getArea(grid.getBackgroundArea(), grid.getBackButtonArea());
            if (source() instanceof IngredientListFeatureSource source && area.contains(input.getMouseX(), input.getMouseY())) {
                int tab = (int) ((input.getMouseX() - area.getX()) / 20);
                if (tab < source.getTabCount()) {
                    if (!input.isSimulate()) {
                        source.selectTab(tab);
                    }
                    return Optional.of(this);
                }
            }
            return handler.handleUserInput(screen, input, keys);
        }

        private Object source() {
            try {
                Field field = IngredientGridWithNavigation.class.getDeclaredField("ingredientSource");
                field.setAccessible(true);
                return field.get(grid);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
    }
}
