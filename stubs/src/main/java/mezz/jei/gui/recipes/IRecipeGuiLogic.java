// Stand-in for JEI's IRecipeGuiLogic: the recipe page's state; it switches between recipe categories.
package mezz.jei.gui.recipes;

public interface IRecipeGuiLogic {
    boolean nextRecipeCategory();

    boolean previousRecipeCategory();
}
