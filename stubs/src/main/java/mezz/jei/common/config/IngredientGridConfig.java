// Stand-in for JEI's IngredientGridConfig: an ingredient grid's settings from JEI's client config; its column count.
package mezz.jei.common.config;

public class IngredientGridConfig implements IIngredientGridConfig {
    public int maxColumns = 12;

    @Override
    public int getMaxColumns() {
        return maxColumns;
    }
}
