/*
 * Loads JEI++'s mixins through Mixin's bytecode provider and its client classes through the class
 * loader, checking the log line written for each. It then drives JEI 15.71's recipe layouts,
 * bookmark overlay, recipe tabs and ingredient grid with simulated-then-executed mouse input, to
 * see that JEI++'s hooks take the right clicks and wheel steps and pass on the rest. A second test
 * checks how recipe tree favorites follow the bookmark column count. Both run only when the system
 * property renviria.test.jeiplusplus is "installed".
 */
package dev.renviria.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.lingmu0.JeiPlusPlusMod.JeiPlusPlusConfig;
import com.lingmu0.JeiPlusPlusMod.client.IngredientListFeatureSource;
import com.lingmu0.JeiPlusPlusMod.client.RecipeTreeFavorites;
import com.lingmu0.JeiPlusPlusMod.client.RecipeTreeScreen;
import com.lingmu0.JeiPlusPlusMod.client.RecipeTreeSession;
import com.mojang.blaze3d.platform.InputConstants;

import dev.renviria.InGame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import mezz.jei.common.Internal;
import mezz.jei.common.config.IngredientGridConfig;
import mezz.jei.common.gui.GuiProperties;
import mezz.jei.common.input.IInputTarget;
import mezz.jei.common.input.UserInput;
import mezz.jei.common.input.interaction.IInputInteraction;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;
import mezz.jei.gui.overlay.elements.IElement;
import mezz.jei.gui.overlay.ingredients.IIngredientGridSource;
import mezz.jei.gui.overlay.ingredients.IngredientGridWithNavigation;
import mezz.jei.gui.recipes.IRecipeGuiLogic;
import mezz.jei.gui.recipes.RecipeGuiLayouts;
import mezz.jei.gui.recipes.RecipeGuiTabs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.junit.jupiter.api.extension.ExtendWith;
import org.spongepowered.asm.service.MixinService;

/** JEI++ (built against JEI before 15.71) installed beside JEI 15.71; run where its jar is on the class path. */
@ExtendWith(InGame.class)
@EnabledIfSystemProperty(named = "renviria.test.jeiplusplus", matches = "installed")
class JeiPlusPlusTest {

    /**
     * Prefix of JEI++'s fully qualified class names; "mixin." or "client." and a simple name are
     * appended to it.
     */
    private static final String JEI_PLUS_PLUS = "com.lingmu0.JeiPlusPlusMod.";

    private static UserInput click(int button, double x, double y, UserInput.InputType type) {
        return new UserInput(new InputConstants.Key(InputConstants.Type.MOUSE, button), x, y, 0, type);
    }

    /**
     * Mirrors JEI's two-phase input: a SIMULATE pass asks the target whether it would take the
     * click, and only when it returns an interaction is that interaction run with an EXECUTE copy
     * of the same click. An empty result therefore means nothing was executed.
     */
    private static Optional<IInputInteraction> press(IInputTarget target, int button, double x, double y) {
        Optional<IInputInteraction> taken = target.beginInput(null, click(button, x, y, UserInput.InputType.SIMULATE), null);
        taken.ifPresent(interaction -> interaction.execute(click(button, x, y, UserInput.InputType.EXECUTE)));
        return taken;
    }

    @Test
    void jeiPlusPlusWorksOnJei1571() throws Exception {
        Minecraft minecraft = InGame.client();
        CommentedConfig treeConfig = CommentedConfig.inMemory();
        // Binds JEI++'s config spec to an in-memory config, so the test can switch
        // recipeTreeEnabled off and back on below.
        JeiPlusPlusConfig.SPEC.setConfig(treeConfig);

        // JEI++'s mixins, read as Mixin reads them, and its client classes load and link.
        String mixins = "com/lingmu0/JeiPlusPlusMod/mixin/";
        for (String mixin : List.of("GuiIconToggleButtonMixin", "BookmarkOverlayMixin", "IngredientGridWithNavigationMixin",
                "IngredientGridWithNavigationModernMixin", "RecipeGuiTabsMixin", "BookmarkInputHandlerMixin")) {
            // Each class node is read here as Mixin would read it, and the log lines asserted next
            // must have been written by the time these reads finish.
            MixinService.getService().getBytecodeProvider().getClassNode(JEI_PLUS_PLUS + "mixin." + mixin);
        }
        assertTrue(InGame.logged("JEI Async: JEI++ GuiIconButton is IconButton in " + mixins + "GuiIconToggleButtonMixin"));
        for (String mixin : List.of("BookmarkOverlayMixin", "IngredientGridWithNavigationMixin", "IngredientGridWithNavigationModernMixin",
                "RecipeGuiTabsMixin")) {
            // The mixin's name is the failure message, so a missing line says which mixin lacks
            // it.
            assertTrue(InGame.logged("JEI Async: JEI++ GUI hooks follow JEI 15.71 off the render thread in " + mixins + mixin), mixin);
        }
        // BookmarkInputHandlerMixin targets a type that JEI 15.71 removed, so it must be logged as
        // skipped rather than adapted.
        assertTrue(InGame.logged("JEI Async: skipped JEI++ mixin whose target JEI 15.71 removed: " + mixins + "BookmarkInputHandlerMixin"));
        for (String type : List.of("RecipeTreeSidebarButton", "CreativeTabBar", "CreativeTabGridCompat", "CreativeTabGridCompat$CreativeTabInputHandler")) {
            // Initializing each class and listing its declared methods resolves the types in its
            // signatures, which throws if one of them names a JEI type that no longer exists.
            Class.forName(JEI_PLUS_PLUS + "client." + type, true, getClass().getClassLoader()).getDeclaredMethods();
        }
        assertTrue(InGame.logged("JEI Async: JEI++ recipe tree button uses IconButton"));

        // JEI++'s tree button (10x10 at the top right of JEI's recipe layouts) takes a left click; just below, the layouts do.
        List<UserInput> reached = new ArrayList<>();
        RecipeGuiLayouts layouts = new RecipeGuiLayouts();
        layouts.setRecipeLayouts(List.<IInputTarget>of((screen, input, keys) -> {
            reached.add(input);
            return Optional.of(execute -> {
            });
        }));
        ImmutableRect2i area = layouts.getRecipeLayoutsArea();
        // The rightmost pixel column of the layouts area, which lies inside the 10x10 tree button.
        int x = area.getX() + area.getWidth() - 1;
        // At y+9, the last row of the 10-pixel-high button, the button takes the click:
        // RecipeTreeSession records the layouts as picked, and the layout's handler sees nothing.
        assertTrue(press(layouts, 0, x, area.getY() + 9).isPresent());
        assertEquals(List.of(layouts), RecipeTreeSession.picked());
        assertTrue(reached.isEmpty());
        // One row lower, at y+10, the click misses the button and reaches the layout exactly once,
        // because press calls beginInput only on the simulate pass.
        assertTrue(press(layouts, 0, x, area.getY() + 10).isPresent());
        assertEquals(1, reached.size());

        // The tree button beside JEI's bookmark button (2,182 16x16 on a 200 high screen): a right click clears the
        // tree, a left click opens it; then only the tree button takes input. Other clicks reach the bookmarks.
        BookmarkOverlay bookmarks = new BookmarkOverlay();
        // On this 200-high screen, 25,185 lands on the tree button and 5,185 on JEI's bookmark
        // button beside it.
        bookmarks.updateScreen(new GuiProperties(RecipeTreeScreen.class, 40, 20, 176, 166, 256, 200), Set.of());
        IInputTarget bookmarkInput = bookmarks.createInputHandler();
        // A right click on the tree button clears the session, which still held the layouts picked
        // above.
        assertTrue(press(bookmarkInput, 1, 25, 185).isPresent());
        assertTrue(RecipeTreeSession.picked().isEmpty());
        assertTrue(press(bookmarkInput, 0, 25, 185).isPresent());
        assertInstanceOf(RecipeTreeScreen.class, minecraft.f_91080_);
        // While the tree screen is held in f_91080_, even a click on the bookmark button is
        // refused.
        assertFalse(press(bookmarkInput, 0, 5, 185).isPresent());
        minecraft.f_91080_ = null;
        // Once f_91080_ is cleared, the bookmark button takes the click again, and afterwards the
        // bookmark list is not displayed.
        assertTrue(press(bookmarkInput, 0, 5, 185).isPresent());
        assertFalse(bookmarks.isListDisplayed());
        treeConfig.set("recipeTreeEnabled", false);
        RecipeTreeSession.add("kept");
        // With recipeTreeEnabled false, the tree button takes no input, so the right click clears
        // nothing and "kept" remains.
        assertFalse(press(bookmarkInput, 1, 25, 185).isPresent());
        assertEquals(List.of("kept"), RecipeTreeSession.picked());
        treeConfig.set("recipeTreeEnabled", true);

        // The mouse wheel over JEI's recipe tabs (2 a page) switches categories; over the page arrows' band, tab pages.
        int[] category = {0};
        // Counts category moves: next adds one and previous subtracts one, and each reports
        // whether the index is still in range.
        RecipeGuiTabs tabs = new RecipeGuiTabs(new IRecipeGuiLogic() {
            @Override
            public boolean nextRecipeCategory() {
                return ++category[0] > 0;
            }

            @Override
            public boolean previousRecipeCategory() {
                return --category[0] >= 0;
            }
        });
        tabs.updateLayout(new ImmutableRect2i(0, 0, 48, 24), 6);
        // One downward wheel step (-1) at y 20, over the tabs, moves to the next category: the
        // index goes from 0 to 1 and the tab page stays 0.
        assertTrue(tabs.scroll(10, 20, 0, -1));
        assertEquals(1, category[0]);
        assertEquals(0, tabs.getPageNumber());
        // At y 2, in the page arrows' band, the same step turns the tab page to 1 instead.
        assertTrue(tabs.scroll(10, 2, 0, -1));
        assertEquals(1, tabs.getPageNumber());

        // Creative tab clicks and scrolls reach the tab bar (right of the back button) before the grid's own input.
        List<IElement<?>> elements = Collections.nCopies(150, null);
        IngredientListFeatureSource source = new IngredientListFeatureSource(new IIngredientGridSource() {
            @Override
            public List<IElement<?>> getElements() {
                return elements;
            }

            @Override
            public void addSourceListChangedListener(SourceListChangedListener listener) {
            }
        }, 4);
        IngredientGridWithNavigation grid = new IngredientGridWithNavigation(source);
        grid.updateBounds(new ImmutableRect2i(0, 0, 180, 200));
        grid.drawForeground(new GuiGraphics(), 25, 5);
        IInputTarget gridInput = grid.createInputHandler();
        // A click at 45,5 and a downward wheel step at 65,5 both land on the tab bar, and together
        // they leave tab 2 selected while the grid stays on page 0.
        assertTrue(press(gridInput, 0, 45, 5).isPresent());
        assertTrue(gridInput.scroll(65, 5, 0, -1));
        assertEquals(2, source.getSelectedTab());
        assertEquals(0, grid.getPageNumber());
        // The same wheel step lower down, at y 100, over the grid turns the grid to page 1 instead
        // of changing the tab.
        assertTrue(gridInput.scroll(65, 100, 0, -1));
        assertEquals(1, grid.getPageNumber());
        // A click at 5,5, outside the tab bar, goes to the grid's own input, which returns the
        // grid to page 0 while tab 2 stays selected.
        assertTrue(press(gridInput, 0, 5, 5).isPresent());
        assertEquals(0, grid.getPageNumber());
        assertEquals(2, source.getSelectedTab());
    }

    @Test
    void bookmarkColumnsFallBackInTurn() throws Exception {
        InGame.client();
        // Capacity is rows times bookmark columns. With no layout reported and the default config,
        // 2 rows give 24; setting maxColumns to 7 gives 14; a reported layout of 5 columns then
        // wins over maxColumns and gives 10.
        assertEquals(2 * 12, RecipeTreeFavorites.capacity(2));
        ((IngredientGridConfig) Internal.getClientConfigs().getBookmarkListConfig()).maxColumns = 7;
        assertEquals(2 * 7, RecipeTreeFavorites.capacity(2));
        RecipeTreeFavorites.onBookmarksLaidOut(5);
        assertEquals(2 * 5, RecipeTreeFavorites.capacity(2));
    }
}
