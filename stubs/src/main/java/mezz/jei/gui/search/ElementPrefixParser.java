// Stand-in for JEI's ElementPrefixParser: maps search prefixes (@ mod, # tag, $ tooltip, % creative tab, ^ color,
// & id) to what they search.
package mezz.jei.gui.search;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.api.helpers.IColorHelper;
import mezz.jei.api.search.ISearchStorageBuilderFactory;
import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.config.SearchMode;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.util.Translator;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

import org.jetbrains.annotations.Nullable;

public class ElementPrefixParser {
    private final PrefixInfo<IListElementInfo<?>, IListElement<?>> noPrefix;
    private final Map<ElementSearchIndex, PrefixInfo<IListElementInfo<?>, IListElement<?>>> byIndex =
            new EnumMap<>(ElementSearchIndex.class);
    private final Map<Character, PrefixInfo<IListElementInfo<?>, IListElement<?>>> byChar = new HashMap<>();

    public ElementPrefixParser(IIngredientFilterConfig config, IColorHelper colorHelper,
                               ISearchStorageBuilderFactory storageBuilderFactory) {
        this.noPrefix = new PrefixInfo<>('\0', () -> SearchMode.ENABLED, IListElementInfo::getNames, storageBuilderFactory);
        byIndex.put(ElementSearchIndex.NAMES_AND_ALIASES, noPrefix);
        add(ElementSearchIndex.MOD_NAMES, config::getModNameSearchMode, IListElementInfo::getModNameStrings,
                storageBuilderFactory);
        add(ElementSearchIndex.TAGS, config::getTagSearchMode, IListElementInfo::getTagStrings, storageBuilderFactory);
        add(ElementSearchIndex.TOOLTIPS, config::getTooltipSearchMode, IListElementInfo::getTooltipStrings,
                storageBuilderFactory);
        add(ElementSearchIndex.CREATIVE_TABS, config::getCreativeTabSearchMode, IListElementInfo::getCreativeTabsStrings,
                storageBuilderFactory);
        add(ElementSearchIndex.COLORS, config::getColorSearchMode, info -> info.getTypedIngredient().getItemStack()
                .map(stack -> colorHelper.getColors(stack, 2).stream()
                        .map(color -> Translator.toLowercaseWithLocale(colorHelper.getClosestColorName(color)))
                        .toList())
                .orElse(List.of()), storageBuilderFactory);
        add(ElementSearchIndex.IDENTIFIERS, config::getResourceLocationSearchMode,
                info -> List.of(info.getResourceLocation().toString()), storageBuilderFactory);
    }

    private void add(ElementSearchIndex index, Supplier<SearchMode> mode,
                     Function<IListElementInfo<?>, Collection<String>> strings, ISearchStorageBuilderFactory factory) {
        PrefixInfo<IListElementInfo<?>, IListElement<?>> info = new PrefixInfo<>(index.getPrefix(), mode, strings, factory);
        byIndex.put(index, info);
        byChar.put(index.getPrefix(), info);
    }

    public PrefixInfo<IListElementInfo<?>, IListElement<?>> noPrefix() {
        return noPrefix;
    }

    /** The prefix info of a search index, or null for an index this parser has no strings for. */
    @Nullable
    PrefixInfo<IListElementInfo<?>, IListElement<?>> getPrefixInfo(ElementSearchIndex searchIndex) {
        return byIndex.get(searchIndex);
    }

    /** Splits a prefix off the token; a token made of a disabled or lone prefix searches nothing. */
    public Optional<TokenInfo> parseToken(String token) {
        if (token.isEmpty()) {
            return Optional.empty();
        }
        PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = byChar.get(token.charAt(0));
        if (prefixInfo == null) {
            return Optional.of(new TokenInfo(token, noPrefix));
        }
        String rest = token.substring(1).trim();
        if (rest.isEmpty() || prefixInfo.getMode() == SearchMode.DISABLED) {
            return Optional.empty();
        }
        return Optional.of(new TokenInfo(rest, prefixInfo));
    }

    public record TokenInfo(String token, PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo) {
    }
}
