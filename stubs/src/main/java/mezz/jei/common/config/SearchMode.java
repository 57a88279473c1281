// Stand-in for JEI's SearchMode: whether a search prefix is searched always, only with its prefix, or never.
package mezz.jei.common.config;

public enum SearchMode {
    ENABLED,
    REQUIRE_PREFIX,
    DISABLED
}
