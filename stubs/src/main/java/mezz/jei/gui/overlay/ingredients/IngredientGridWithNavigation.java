// Stand-in for JEI's IngredientGridWithNavigation: the ingredient grid of a source with its page buttons, laid out in
// an area; the back button and the mouse wheel turn its pages.
package mezz.jei.gui.overlay.ingredients;

import java.util.Optional;

import mezz.jei.common.input.IInputTarget;
import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.UserInput;
import mezz.jei.common.input.interaction.IInputInteraction;
import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class IngredientGridWithNavigation {
    private static final int BUTTON_HEIGHT = 20;
    private static final int SLOT = 18;

    private final IIngredientGridSource ingredientSource;
    private ImmutableRect2i backgroundArea = ImmutableRect2i.EMPTY;
    private ImmutableRect2i backButtonArea = ImmutableRect2i.EMPTY;
    private int pageNumber;

    public IngredientGridWithNavigation(IIngredientGridSource ingredientSource) {
        this.ingredientSource = ingredientSource;
    }

    /** Puts the navigation row (back button on the left) on top of the given area, the grid below it. */
    public void updateBounds(ImmutableRect2i availableArea) {
        this.backgroundArea = availableArea;
        // Only a back button is laid out in the navigation row here; JEI's grid navigation also
        // has a next-page button beside it, which this stub does not have.
        this.backButtonArea = new ImmutableRect2i(availableArea.getX(), availableArea.getY(), BUTTON_HEIGHT, BUTTON_HEIGHT);
    }

    public ImmutableRect2i getBackgroundArea() {
        return backgroundArea;
    }

    public ImmutableRect2i getBackButtonArea() {
        return backButtonArea;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /** Highlights the back button under the mouse. */
    public void drawForeground(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (backButtonArea.contains(mouseX, mouseY)) {
            guiGraphics.m_280509_(backButtonArea.getX(), backButtonArea.getY(), backButtonArea.getX() + backButtonArea.getWidth(),
                    backButtonArea.getY() + backButtonArea.getHeight(), 0x80FFFFFF);
        }
    }

    public IInputTarget createInputHandler() {
        return new IInputTarget() {
            @Override
            public Optional<IInputInteraction> beginInput(Screen screen, UserInput input, IInternalKeyMappings keys) {
                if (!input.isMouseInput() || !backButtonArea.contains(input.getMouseX(), input.getMouseY())) {
                    return Optional.empty();
                }
                if (input.isSimulate()) {
                    return Optional.of(execute -> turnPage(-1));
                }
                turnPage(-1);
                return Optional.of(execute -> {
                });
            }

            @Override
            public boolean scroll(double mouseX, double mouseY, double scrollX, double scrollY) {
                if (scrollY == 0 || !backgroundArea.contains(mouseX, mouseY)) {
                    return false;
                }
                turnPage(scrollY < 0 ? 1 : -1);
                return true;
            }
        };
    }

    private void turnPage(int delta) {
        int perPage = Math.max(1, (backgroundArea.getWidth() / SLOT) * ((backgroundArea.getHeight() - BUTTON_HEIGHT) / SLOT));
        int pages = Math.max(1, (ingredientSource.getElements().size() + perPage - 1) / perPage);
        pageNumber = Math.floorMod(pageNumber + delta, pages);
    }
}
