// Stand-in for JEI's IIngredientGridConfig: the size of an ingredient grid (ingredient list, bookmarks).
package mezz.jei.common.config;

public interface IIngredientGridConfig {
    int getMaxColumns();
}
