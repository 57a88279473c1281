// Stand-in for JEI's DisplayNameUtil: the lowercase, formatting-free display name an ingredient is searched by.
package mezz.jei.gui.ingredients;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.common.util.Translator;

public final class DisplayNameUtil {
    private DisplayNameUtil() {
    }

    public static <T> String getLowercaseDisplayNameForSearch(T ingredient, IIngredientHelper<T> ingredientHelper) {
        String displayName = ingredientHelper.getDisplayName(ingredient);
        return Translator.toLowercaseWithLocale(displayName.replaceAll("\u00a7.", ""));
    }
}
