// Stand-in for JEI's IRecipeSlotBuilder: one recipe slot being filled by a category.
package mezz.jei.api.gui.builder;

public interface IRecipeSlotBuilder extends IIngredientAcceptor<IRecipeSlotBuilder> {
}
