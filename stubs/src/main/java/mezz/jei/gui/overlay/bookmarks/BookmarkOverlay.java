// Stand-in for JEI's BookmarkOverlay: the bookmark list left of a GUI, shown or hidden by its bookmark button.
package mezz.jei.gui.overlay.bookmarks;

import java.util.Set;

import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.common.input.IInputTarget;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.elements.IconButton;
import mezz.jei.gui.overlay.GuiPropertiesCache;

import org.jetbrains.annotations.Nullable;

public class BookmarkOverlay {
    private static final int BUTTON_SIZE = 16;

    private final GuiPropertiesCache guiPropertiesCache = new GuiPropertiesCache();
    private final IconButton bookmarkButton = new IconButton(this::toggleList);
    private boolean listDisplayed = true;

    /** Lays the overlay out for a screen's GUI (none when null): the bookmark button sits at the bottom left of the screen. */
    public void updateScreen(@Nullable IGuiProperties guiProperties, Set<ImmutableRect2i> guiExclusionAreas) {
        guiPropertiesCache.updateScreen(guiProperties);
        bookmarkButton.updateBounds(guiProperties == null ? ImmutableRect2i.EMPTY
                : new ImmutableRect2i(2, guiProperties.getScreenHeight() - BUTTON_SIZE - 2, BUTTON_SIZE, BUTTON_SIZE));
    }

    public IInputTarget createInputHandler() {
        return bookmarkButton.createInputHandler();
    }

    public boolean isListDisplayed() {
        return listDisplayed;
    }

    private void toggleList() {
        listDisplayed = !listDisplayed;
    }
}
