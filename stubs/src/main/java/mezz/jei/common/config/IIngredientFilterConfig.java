// Stand-in for JEI's IIngredientFilterConfig: how each search prefix behaves.
package mezz.jei.common.config;

public interface IIngredientFilterConfig {
    SearchMode getModNameSearchMode();

    SearchMode getTooltipSearchMode();

    SearchMode getTagSearchMode();

    SearchMode getCreativeTabSearchMode();

    SearchMode getColorSearchMode();

    SearchMode getResourceLocationSearchMode();

    boolean getSearchModIds();

    boolean getSearchIngredientAliases();
}
