/*
 * Wraps JEI input targets so JEI Plus Plus features can act on mouse input. A bookmark button's
 * target is replaced by one that picks, on each event, between the original bookmarks handling, a
 * recipe-tree button group, or both together. An ingredient grid's target is wrapped so
 * creative-tab clicks and scrolls are tried before the grid's own handling, and recipe-tree
 * presses are routed to RecipeTreeOverlay. Private fields and methods of JEI and JEI Plus Plus
 * objects are reached by reflection, and a reflective failure is treated as "not handled" so the
 * original target runs instead. The creative-tab methods are looked up once and cached in static
 * fields shared by all wrappers.
 */
package dev.renviria.compat;

import com.lingmu0.JeiPlusPlusMod.JeiPlusPlusConfig;
import com.lingmu0.JeiPlusPlusMod.client.CreativeTabBar;
import com.lingmu0.JeiPlusPlusMod.client.IngredientListFeatureSource;
import com.lingmu0.JeiPlusPlusMod.client.RecipeTreeOverlay;
import com.lingmu0.JeiPlusPlusMod.client.RecipeTreeScreen;
import com.lingmu0.JeiPlusPlusMod.client.RecipeTreeSession;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import mezz.jei.common.input.IInputTarget;
import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.UserInput;
import mezz.jei.common.input.handlers.InputGroup;
import mezz.jei.common.input.interaction.IInputInteraction;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.overlay.ingredients.IngredientGridWithNavigation;
import mezz.jei.gui.recipes.RecipeGuiLayouts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Input hooks for the JEI Plus Plus recipe tree and creative tabs.
 */
public final class JeiPlusPlusBridge {
    /**
     * Cached handles to CreativeTabBar's three-argument handleClick and six-argument handleScroll;
     * each stays null when it was not found or the lookup failed.
     */
    private static volatile java.lang.reflect.Method creativeClick;
    private static volatile java.lang.reflect.Method creativeScroll;
    /**
     * Set once prepareCreativeTabs has run, whether or not the lookup succeeded, so the search is
     * never repeated.
     */
    private static volatile boolean creativeReady;

    private JeiPlusPlusBridge() {
    }

    /**
     * Returns original untouched, including a null original, unless button is a
     * LegacyToggleButton.
     */
    public static IInputTarget wrapBookmark(Object button, IInputTarget original, Object overlay) {
        if (!(button instanceof LegacyToggleButton legacy) || original == null) {
            return original;
        }
        IInputTarget treeButton = legacy.createInputHandler();
        // The right-click clearer is listed before the button's own handler, and the whole tree
        // group is listed ahead of original in the combined group; ChoosingTarget then picks one
        // of the three per event.
        IInputTarget right = new TreeRightClick(legacy);
        IInputTarget tree = new InputGroup(
                "JeiPlusPlusRecipeTreeButton",
                new IInputTarget[]{right, treeButton});
        IInputTarget combined = new InputGroup(
                "JeiPlusPlusRecipeTreeAndBookmarks",
                new IInputTarget[]{tree, original});
        return new ChoosingTarget(overlay, original, tree, combined);
    }

    /**
     * A null original yields null rather than a wrapper, because CreativeTabTarget forwards to
     * original with no null check.
     */
    public static IInputTarget wrapGrid(Object grid, IInputTarget original) {
        if (original == null) {
            return null;
        }
        return new CreativeTabTarget(grid, original);
    }

    /**
     * Acts only when both arguments have the expected JEI types, the input is a simulated mouse
     * input and RecipeTreeOverlay.click accepts it with the key's m_84873_ value; every other case
     * returns null.
     */
    public static Object recipeTreePress(Object layoutsObject, Object inputObject) {
        if (!(layoutsObject instanceof RecipeGuiLayouts layouts)
                || !(inputObject instanceof UserInput input)) {
            return null;
        }
        if (!input.isMouseInput() || !input.isSimulate()) {
            return null;
        }
        if (!RecipeTreeOverlay.click(layouts, input.getMouseX(), input.getMouseY(), input.getKey().m_84873_())) {
            return null;
        }
        // All the work is done by the RecipeTreeOverlay.click call above, so the interaction in
        // the returned present Optional does nothing.
        return Optional.<IInputInteraction>of(ignored -> {
        });
    }

    /**
     * Any config value that is not a Boolean counts as disabled.
     */
    private static boolean recipeTreeEnabled() {
        Object value = JeiPlusPlusConfig.RECIPE_TREE_ENABLED.get();
        return value instanceof Boolean enabled && enabled;
    }

    /**
     * Reads the overlay's guiPropertiesCache field, searching up the class hierarchy, and calls
     * the public hasValidScreen method on it; a missing field, a null cache or any reflective
     * error gives false.
     */
    private static boolean hasValidScreen(Object overlay) {
        try {
            Field field = findField(overlay.getClass(), "guiPropertiesCache");
            if (field == null) {
                return false;
            }
            Object cache = field.get(overlay);
            if (cache == null) {
                return false;
            }
            Object value = cache.getClass().getMethod("hasValidScreen").invoke(cache);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Walks from type up through its superclasses, stopping before Object, and returns the first
     * declared field with this name made accessible, or null; a subclass field shadows a
     * same-named one further up.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null && cursor != Object.class) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Double-checked lookup: the unlocked read of the volatile flag skips the lock once ready, and
     * the second check inside the lock keeps two threads from scanning at once.
     */
    private static void prepareCreativeTabs() {
        if (creativeReady) {
            return;
        }
        synchronized (JeiPlusPlusBridge.class) {
            if (creativeReady) {
                return;
            }
            try {
                // Methods are matched by name and parameter count only; if several overloads
                // match, the last one returned by getDeclaredMethods is kept.
                for (java.lang.reflect.Method method : CreativeTabBar.class.getDeclaredMethods()) {
                    if ("handleClick".equals(method.getName()) && method.getParameterCount() == 3) {
                        method.setAccessible(true);
                        creativeClick = method;
                    } else if ("handleScroll".equals(method.getName()) && method.getParameterCount() == 6) {
                        method.setAccessible(true);
                        creativeScroll = method;
                    }
                }
            } catch (Throwable ignored) {
                creativeClick = null;
                creativeScroll = null;
            }
            creativeReady = true;
        }
    }

    /**
     * Returns the grid's ingredientSource value only when it is an IngredientListFeatureSource;
     * null makes the callers skip creative-tab handling.
     */
    private static IngredientListFeatureSource featureSource(Object grid) {
        try {
            Field field = findField(grid.getClass(), "ingredientSource");
            if (field == null) {
                return null;
            }
            Object value = field.get(grid);
            return value instanceof IngredientListFeatureSource source ? source : null;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * Anything other than an IngredientGridWithNavigation gets ImmutableRect2i.EMPTY, which is
     * still passed on to the creative-tab handlers.
     */
    private static ImmutableRect2i gridArea(Object gridObject) {
        if (!(gridObject instanceof IngredientGridWithNavigation grid)) {
            return ImmutableRect2i.EMPTY;
        }
        ImmutableRect2i background = grid.getBackgroundArea();
        ImmutableRect2i back = grid.getBackButtonArea();
        return CreativeTabBar.getArea(background, back);
    }

    /**
     * Loads the handles if needed, then counts only a Boolean.TRUE result as handled; a missing
     * method or an invocation error means false.
     */
    private static boolean creativeClick(IngredientListFeatureSource source, ImmutableRect2i area, UserInput input) {
        prepareCreativeTabs();
        java.lang.reflect.Method method = creativeClick;
        if (method == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(method.invoke(null, source, area, input));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * A zero scrollY returns false without calling handleScroll, so the original target gets that
     * event; otherwise the event counts as handled only when handleScroll returns a present
     * Optional.
     */
    private static boolean creativeScroll(IngredientListFeatureSource source, ImmutableRect2i area,
                                          double mouseX, double mouseY, double scrollY) {
        prepareCreativeTabs();
        java.lang.reflect.Method method = creativeScroll;
        if (method == null || scrollY == 0.0) {
            return false;
        }
        try {
            Object value = method.invoke(null, source, area, mouseX, mouseY, scrollY, Boolean.TRUE);
            return value instanceof Optional<?> handled && handled.isPresent();
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Calls choose on every beginInput, scroll and resetInput, so config changes and screen
     * switches take effect from the next event.
     */
    private static final class ChoosingTarget implements IInputTarget {
        private final Object overlay;
        private final IInputTarget original;
        private final IInputTarget tree;
        private final IInputTarget both;

        private ChoosingTarget(Object overlay, IInputTarget original, IInputTarget tree, IInputTarget both) {
            this.overlay = overlay;
            this.original = original;
            this.tree = tree;
            this.both = both;
        }

        /**
         * Checks run in order: a disabled recipe tree always yields original; an open
         * RecipeTreeScreen yields the tree group alone, without bookmarks; otherwise both are used
         * only when the overlay reports a valid screen.
         */
        private IInputTarget choose() {
            if (!recipeTreeEnabled()) {
                return original;
            }
            if (Minecraft.m_91087_().f_91080_ instanceof RecipeTreeScreen) {
                return tree;
            }
            return hasValidScreen(overlay) ? both : original;
        }

        @Override
        public Optional<IInputInteraction> beginInput(Screen screen, UserInput input, IInternalKeyMappings keys) {
            return choose().beginInput(screen, input, keys);
        }

        @Override
        public boolean scroll(double mouseX, double mouseY, double scrollX, double scrollY) {
            return choose().scroll(mouseX, mouseY, scrollX, scrollY);
        }

        @Override
        public void resetInput() {
            choose().resetInput();
        }
    }

    /**
     * Claims only mouse input whose key has m_84873_ value 1 and whose position is over the
     * wrapped button; any other input gets an empty Optional.
     */
    private static final class TreeRightClick implements IInputTarget {
        private final LegacyToggleButton button;

        private TreeRightClick(LegacyToggleButton button) {
            this.button = button;
        }

        @Override
        public Optional<IInputInteraction> beginInput(Screen screen, UserInput input, IInternalKeyMappings keys) {
            if (!input.isMouseInput() || input.getKey().m_84873_() != 1) {
                return Optional.empty();
            }
            if (!button.isMouseOver(input.getMouseX(), input.getMouseY())) {
                return Optional.empty();
            }
            // On a simulated pass the clear is put off into the returned interaction, which
            // receives the executed input; on a real pass it clears at once and returns a no-op
            // interaction.
            if (input.isSimulate()) {
                return Optional.of(executedInput -> clear(screen, executedInput));
            }
            clear(screen, input);
            return Optional.of(execute -> {
            });
        }

        /**
         * Does nothing for a simulated input; otherwise clears RecipeTreeSession and, when the
         * given screen is a RecipeTreeScreen, calls its m_7379_.
         */
        private static void clear(Screen screen, UserInput input) {
            if (input.isSimulate()) {
                return;
            }
            RecipeTreeSession.clear();
            if (screen instanceof RecipeTreeScreen treeScreen) {
                treeScreen.m_7379_();
            }
        }
    }

    /**
     * Puts creative-tab handling in front of a grid's original target; source and area are read
     * again from the grid on each event rather than cached.
     */
    private static final class CreativeTabTarget implements IInputTarget {
        private final Object grid;
        private final IInputTarget original;

        private CreativeTabTarget(Object grid, IInputTarget original) {
            this.grid = grid;
            this.original = original;
        }

        @Override
        public Optional<IInputInteraction> beginInput(Screen screen, UserInput input, IInternalKeyMappings keys) {
            IngredientListFeatureSource source = featureSource(grid);
            ImmutableRect2i area = gridArea(grid);
            // A click the creative tabs handle returns an interaction and skips original; that
            // interaction repeats creativeClick with the executed input only when the input first
            // seen here was simulated.
            if (source != null && creativeClick(source, area, input)) {
                return Optional.of(executedInput -> {
                    if (input.isSimulate()) {
                        creativeClick(source, area, executedInput);
                    }
                });
            }
            return original.beginInput(screen, input, keys);
        }

        @Override
        public boolean scroll(double mouseX, double mouseY, double scrollX, double scrollY) {
            IngredientListFeatureSource source = featureSource(grid);
            // A handled scroll returns true without forwarding; an unhandled one, including any
            // zero scrollY, goes to original.
            if (source != null && creativeScroll(source, gridArea(grid), mouseX, mouseY, scrollY)) {
                return true;
            }
            return original.scroll(mouseX, mouseY, scrollX, scrollY);
        }

        /**
         * Reset goes straight to original, since this wrapper holds no per-input state of its own.
         */
        @Override
        public void resetInput() {
            original.resetInput();
        }
    }
}
