// Stand-in for JEI's IJeiRuntime: what a loaded JEI hands to plugins.
package mezz.jei.api.runtime;

/**
 * Has fewer getters than JEI's runtime, which also offers getRecipeManager.
 */
public interface IJeiRuntime {
    IIngredientManager getIngredientManager();

    IIngredientVisibility getIngredientVisibility();

    IScreenHelper getScreenHelper();
}
