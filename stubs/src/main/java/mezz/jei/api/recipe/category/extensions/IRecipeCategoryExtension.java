// Stand-in for JEI's IRecipeCategoryExtension: per-recipe layout added to an extendable category.
package mezz.jei.api.recipe.category.extensions;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;

public interface IRecipeCategoryExtension<T> {
    default void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses) {
    }
}
