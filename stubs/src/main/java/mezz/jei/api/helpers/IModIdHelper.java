// Stand-in for JEI's IModIdHelper: mod names for mod ids and ingredients.
package mezz.jei.api.helpers;

import mezz.jei.api.ingredients.IIngredientHelper;

public interface IModIdHelper {
    String getModNameForModId(String modId);

    <T> String getModNameForIngredient(T ingredient, IIngredientHelper<T> ingredientHelper);

    boolean isDisplayingModNameEnabled();
}
