// Stand-in for JEI's JeiGuiStarter: once the runtime is ready, builds the ingredient list and the IngredientFilter the
// overlay shows, with the search box writing to its filter text source; logs each list published off the game thread.
package mezz.jei.gui.startup;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import mezz.jei.api.helpers.IColorHelper;
import mezz.jei.api.helpers.IModIdHelper;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.search.ISearchStorageBuilderFactory;
import mezz.jei.common.config.IClientConfig;
import mezz.jei.common.config.IClientToggleState;
import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.config.SearchMode;
import mezz.jei.common.platform.Services;
import mezz.jei.common.search.LuceneSearchStorage;
import mezz.jei.gui.config.IngredientTypeSortingConfig;
import mezz.jei.gui.filter.FilterTextSource;
import mezz.jei.gui.ingredients.DisplayNameUtil;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.ingredients.IngredientFilter;
import mezz.jei.gui.ingredients.IngredientListElementFactory;
import mezz.jei.gui.input.GuiTextFieldFilter;
import mezz.jei.gui.overlay.elements.IElement;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JeiGuiStarter {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int[] COLOR_VALUES = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFFA500, 0x800080, 0xFFFFFF, 0x000000, 0x808080};
    private static final String[] COLOR_NAMES = {"Red", "Green", "Blue", "Yellow", "Orange", "Purple", "White", "Black", "Gray"};

    private static volatile IngredientFilter ingredientFilter;
    private static volatile GuiTextFieldFilter searchField;

    private JeiGuiStarter() {
    }

    /** The GUI start on a loaded runtime: mod names from the platform, Lucene search storage, JEI's default config. */
    public static IngredientFilter start(IJeiRuntime runtime, IColorHelper colorHelper) {
        IModIdHelper modIdHelper = modIdHelper(Services.PLATFORM.getModHelper()::getModNameForModId);
        return start(runtime.getIngredientManager(), runtime.getIngredientVisibility(), modIdHelper, colorHelper,
                LuceneSearchStorage.BUILDER_FACTORY, new Config());
    }

    public static IngredientFilter start(IIngredientManager ingredientManager, IIngredientVisibility ingredientVisibility,
                                         IModIdHelper modIdHelper, IColorHelper colorHelper,
                                         ISearchStorageBuilderFactory storageFactory, Config config) {
        FilterTextSource filterText = new FilterTextSource();
        IngredientTypeSortingConfig typeSorting = new IngredientTypeSortingConfig();
        List<IListElementInfo<?>> ingredients = IngredientListElementFactory.createBaseList(ingredientManager, config, modIdHelper);
        IngredientFilter filter = new IngredientFilter(filterText, config, config, ingredientManager,
                infos -> sortOrder(ingredientManager, typeSorting, infos), ingredients, modIdHelper, ingredientVisibility,
                typeSorting, colorHelper, storageFactory, config);
        ingredientManager.registerIngredientListener(filter);
        ingredientVisibility.registerListener(filter);
        AtomicReference<List<IElement<?>>> printed = new AtomicReference<>(List.of());
        filter.addSourceListChangedListener(() -> {
            if (Minecraft.m_91087_().m_18695_()) {
                return;
            }
            List<IElement<?>> elements = filter.getElements();
            if (printed.getAndSet(elements) != elements) {
                LOGGER.info("Ingredient list for \"{}\" published on {}: {}", filterText.getFilterText(),
                        Thread.currentThread().getName(), names(ingredientManager, elements));
            }
        });
        ingredientFilter = filter;
        searchField = new GuiTextFieldFilter(filterText);
        LOGGER.info("JEI ingredient list started with {} ingredients", ingredients.size());
        return filter;
    }

    /** Types a query into the search box, as the player would. */
    public static void type(String query) {
        searchField.m_94144_(query);
    }

    public static IngredientFilter getIngredientFilter() {
        return ingredientFilter;
    }

    /** The display names of the listed elements, in list order. */
    public static List<String> names(IIngredientManager ingredientManager, List<IElement<?>> elements) {
        return elements.stream().map(element -> displayName(ingredientManager, element.getTypedIngredient())).toList();
    }

    private static <V> String displayName(IIngredientManager ingredientManager, ITypedIngredient<V> typed) {
        return ingredientManager.getIngredientHelper(typed.getType()).getDisplayName(typed.getIngredient());
    }

    /** Ingredient type order first, then mod id, then display name. */
    private static Comparator<IListElement<?>> sortOrder(IIngredientManager ingredientManager,
                                                         IngredientTypeSortingConfig typeSorting,
                                                         List<IListElementInfo<?>> infos) {
        Map<IListElement<?>, String> keys = new IdentityHashMap<>();
        for (IListElementInfo<?> info : infos) {
            keys.put(info.getElement(), info.getResourceLocation().m_135827_() + ' ' + info.getNames().get(0));
        }
        Function<IListElement<?>, String> key = element -> {
            String known = keys.get(element);
            return known != null ? known : sortKey(ingredientManager, element.getTypedIngredient());
        };
        // JEI derives the order from its configurable sort stages; here it is fixed, and the
        // sorting config only ranks ingredient types.
        Comparator<IListElement<?>> byType = Comparator.comparingInt(
                element -> typeSorting.getSortOrder(element.getTypedIngredient().getType().getUid()));
        return byType.thenComparing(key);
    }

    private static <V> String sortKey(IIngredientManager ingredientManager, ITypedIngredient<V> typed) {
        IIngredientHelper<V> helper = ingredientManager.getIngredientHelper(typed.getType());
        return helper.getResourceLocation(typed.getIngredient()).m_135827_() + ' '
                + DisplayNameUtil.getLowercaseDisplayNameForSearch(typed.getIngredient(), helper);
    }

    public static IModIdHelper modIdHelper(Function<String, String> modNames) {
        return new IModIdHelper() {
            @Override
            public String getModNameForModId(String modId) {
                return modNames.apply(modId);
            }

            @Override
            public <T> String getModNameForIngredient(T ingredient, IIngredientHelper<T> ingredientHelper) {
                return modNames.apply(ingredientHelper.getResourceLocation(ingredient).m_135827_());
            }

            @Override
            public boolean isDisplayingModNameEnabled() {
                // Fixed true here; JEI reads this from its mod-name display setting.
                return true;
            }
        };
    }

    /** Item colors from a table (no textures here to read them from), named by the nearest of a few colors. */
    public static IColorHelper colors(Map<Item, Integer> itemColors) {
        return new IColorHelper() {
            @Override
            public List<Integer> getColors(ItemStack itemStack, int colorCount) {
                Integer color = itemColors.get(itemStack.m_41720_());
                return color == null || colorCount < 1 ? List.of() : List.of(color);
            }

            @Override
            public String getClosestColorName(int color) {
                int best = 0;
                long bestDistance = Long.MAX_VALUE;
                for (int i = 0; i < COLOR_VALUES.length; i++) {
                    long distance = 0;
                    for (int shift = 0; shift <= 16; shift += 8) {
                        long d = ((color >> shift) & 0xFF) - ((COLOR_VALUES[i] >> shift) & 0xFF);
                        distance += d * d;
                    }
                    if (distance < bestDistance) {
                        best = i;
                        bestDistance = distance;
                    }
                }
                return COLOR_NAMES[best];
            }
        };
    }

    /** JEI's client, ingredient filter and toggle settings; every prefix is searched only with its prefix by default. */
    public static final class Config implements IClientConfig, IIngredientFilterConfig, IClientToggleState {
        private final boolean lowMemorySlowSearch;
        private final SearchMode prefixedMode;
        private boolean overlayEnabled = true;

        public Config() {
            // One mode serves every prefix here, while JEI's config sets each prefix separately,
            // with defaults that differ between prefixes.
            this(false, SearchMode.REQUIRE_PREFIX);
        }

        public Config(boolean lowMemorySlowSearch, SearchMode prefixedMode) {
            this.lowMemorySlowSearch = lowMemorySlowSearch;
            this.prefixedMode = prefixedMode;
        }

        @Override
        public boolean isCenterSearchBarEnabled() {
            // Fixed false here; JEI reads the centered search bar from its config.
            return false;
        }

        @Override
        public boolean isLowMemorySlowSearchEnabled() {
            return lowMemorySlowSearch;
        }

        @Override
        public SearchMode getModNameSearchMode() {
            return prefixedMode;
        }

        @Override
        public SearchMode getTooltipSearchMode() {
            return prefixedMode;
        }

        @Override
        public SearchMode getTagSearchMode() {
            return prefixedMode;
        }

        @Override
        public SearchMode getCreativeTabSearchMode() {
            return prefixedMode;
        }

        @Override
        public SearchMode getColorSearchMode() {
            return prefixedMode;
        }

        @Override
        public SearchMode getResourceLocationSearchMode() {
            return prefixedMode;
        }

        @Override
        public boolean getSearchModIds() {
            return true;
        }

        @Override
        public boolean getSearchIngredientAliases() {
            // Fixed false here; JEI reads alias search from its config.
            return false;
        }

        @Override
        public boolean isOverlayEnabled() {
            return overlayEnabled;
        }

        @Override
        public void setOverlayEnabled(boolean enabled) {
            overlayEnabled = enabled;
        }

        /**
         * Cheat and edit modes are fixed false here with no setter, while JEI's toggle state lets
         * the player switch both.
         */
        @Override
        public boolean isCheatItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEditModeEnabled() {
            return false;
        }
    }
}
