// Stand-in for JEI's IListElementInfo: an ingredient list element with the lowercase strings it is searched by.
package mezz.jei.gui.ingredients;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.config.IIngredientFilterConfig;

import net.minecraft.resources.ResourceLocation;

public interface IListElementInfo<V> {
    IListElement<V> getElement();

    ITypedIngredient<V> getTypedIngredient();

    List<String> getNames();

    List<String> getModNameStrings();

    List<String> getTagStrings();

    List<String> getTooltipStrings();

    List<String> getCreativeTabsStrings();

    ResourceLocation getResourceLocation();

    void refreshIngredientAliases(IIngredientManager ingredientManager, IIngredientFilterConfig config);
}
