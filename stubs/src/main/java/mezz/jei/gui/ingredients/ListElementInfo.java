// Stand-in for JEI's ListElementInfo: computes an element's display name, mod names, id, tags, tooltip and creative
// tabs for search.
package mezz.jei.gui.ingredients;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.helpers.IModIdHelper;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.util.Translator;

import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.jetbrains.annotations.Nullable;

public class ListElementInfo<V> implements IListElementInfo<V> {
    private final IListElement<V> element;
    private final String displayName;
    private final List<String> modNameStrings;
    private final ResourceLocation resourceLocation;
    private final List<String> tagStrings;
    private final List<String> tooltipStrings;
    private final List<String> creativeTabsStrings;
    private volatile List<String> names;

    private ListElementInfo(IListElement<V> element, String displayName, List<String> modNameStrings,
                            ResourceLocation resourceLocation, IIngredientHelper<V> helper) {
        V ingredient = element.getTypedIngredient().getIngredient();
        this.element = element;
        this.displayName = displayName;
        this.modNameStrings = modNameStrings;
        this.resourceLocation = resourceLocation;
        this.tagStrings = lowercase(helper.getTagStream(ingredient).map(ResourceLocation::toString).toList());
        this.tooltipStrings = lowercase(helper.getTooltipLines(ingredient));
        this.creativeTabsStrings = lowercase(helper.getCreativeTabNames(ingredient));
        this.names = List.of(displayName);
    }

    private static List<String> lowercase(Collection<String> strings) {
        return strings.stream().map(s -> Translator.toLowercaseWithLocale(s.replaceAll("\u00a7.", ""))).toList();
    }

    @Nullable
    public static <V> IListElementInfo<V> create(ITypedIngredient<V> typedIngredient, IIngredientManager ingredientManager,
                                                 IIngredientFilterConfig config, IModIdHelper modIdHelper) {
        return create(new ListElement<>(typedIngredient), ingredientManager, config, modIdHelper);
    }

    @Nullable
    public static <V> IListElementInfo<V> create(IListElement<V> element, IIngredientManager ingredientManager,
                                                 IIngredientFilterConfig config, IModIdHelper modIdHelper) {
        ITypedIngredient<V> typed = element.getTypedIngredient();
        IIngredientHelper<V> helper = ingredientManager.getIngredientHelper(typed.getType());
        V ingredient = typed.getIngredient();
        try {
            ResourceLocation id = helper.getResourceLocation(ingredient);
            String modId = id.m_135827_();
            List<String> modNames = new ArrayList<>();
            if (config.getSearchModIds()) {
                modNames.add(Translator.toLowercaseWithLocale(modId));
            }
            modNames.add(Translator.toLowercaseWithLocale(modIdHelper.getModNameForModId(modId)));
            String name = DisplayNameUtil.getLowercaseDisplayNameForSearch(ingredient, helper);
            ListElementInfo<V> info = new ListElementInfo<>(element, name, List.copyOf(modNames), id, helper);
            info.refreshIngredientAliases(ingredientManager, config);
            return info;
        } catch (RuntimeException e) {
            LogManager.getLogger().warn("Skipping ingredient that could not be indexed: {}", helper.getErrorInfo(ingredient), e);
            return null;
        }
    }

    @Override
    public IListElement<V> getElement() {
        return element;
    }

    @Override
    public ITypedIngredient<V> getTypedIngredient() {
        return element.getTypedIngredient();
    }

    @Override
    public List<String> getNames() {
        return names;
    }

    @Override
    public List<String> getModNameStrings() {
        return modNameStrings;
    }

    @Override
    public List<String> getTagStrings() {
        return tagStrings;
    }

    @Override
    public List<String> getTooltipStrings() {
        return tooltipStrings;
    }

    @Override
    public List<String> getCreativeTabsStrings() {
        return creativeTabsStrings;
    }

    @Override
    public ResourceLocation getResourceLocation() {
        return resourceLocation;
    }

    @Override
    public void refreshIngredientAliases(IIngredientManager ingredientManager, IIngredientFilterConfig config) {
        // The ingredientManager argument is ignored here, and the id path becomes the only alias.
        // JEI's ListElementInfo instead adds the translated aliases registered for the ingredient
        // through its ingredient manager.
        List<String> refreshed = new ArrayList<>();
        refreshed.add(displayName);
        if (config.getSearchIngredientAliases()) {
            // The path of the id ("oak_planks") serves as the alias of the ingredient.
            String alias = resourceLocation.m_135815_().replace('_', ' ');
            if (!alias.equals(displayName)) {
                refreshed.add(Translator.toLowercaseWithLocale(alias));
            }
        }
        this.names = List.copyOf(refreshed);
    }
}
