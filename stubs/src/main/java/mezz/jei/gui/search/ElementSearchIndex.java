// Stand-in for JEI's ElementSearchIndex: the search indexes of the ingredient list, one per kind of searched text,
// each with the prefix that selects it in a query ('\0' for the unprefixed ones).
package mezz.jei.gui.search;

public enum ElementSearchIndex {
    UNPREFIXED('\0'),
    NAMES_AND_ALIASES('\0'),
    MOD_NAMES('@'),
    TAGS('#'),
    TOOLTIPS('$'),
    CREATIVE_TABS('%'),
    COLORS('^'),
    IDENTIFIERS('&');

    private final char prefix;

    ElementSearchIndex(char prefix) {
        this.prefix = prefix;
    }

    public char getPrefix() {
        return prefix;
    }
}
