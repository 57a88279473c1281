// Stand-in for JEI's IJeiClientConfigs: the client config holders.
package mezz.jei.common.config;

public interface IJeiClientConfigs {
    IIngredientGridConfig getBookmarkListConfig();
}
