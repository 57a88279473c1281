// Stand-in for JEI's ElementSearchIndex: the search indexes of the ingredient list, one per kind of searched text.
package mezz.jei.gui.search;

public enum ElementSearchIndex {
    UNPREFIXED,
    NAMES_AND_ALIASES,
    MOD_NAMES,
    TAGS,
    TOOLTIPS,
    CREATIVE_TABS,
    COLORS,
    IDENTIFIERS
}
