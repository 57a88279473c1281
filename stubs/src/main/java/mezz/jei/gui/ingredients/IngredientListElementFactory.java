// Stand-in for JEI's IngredientListElementFactory: builds the element infos of the ingredient list.
package mezz.jei.gui.ingredients;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.helpers.IModIdHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.config.IIngredientFilterConfig;

public final class IngredientListElementFactory {
    private IngredientListElementFactory() {
    }

    /** One element info for every ingredient of every registered type. */
    public static List<IListElementInfo<?>> createBaseList(IIngredientManager ingredientManager,
                                                           IIngredientFilterConfig config, IModIdHelper modIdHelper) {
        List<IListElementInfo<?>> infos = new ArrayList<>();
        for (IIngredientType<?> type : ingredientManager.getRegisteredIngredientTypes()) {
            addAll(infos, type, ingredientManager, config, modIdHelper);
        }
        return infos;
    }

    private static <V> void addAll(List<IListElementInfo<?>> infos, IIngredientType<V> type,
                                   IIngredientManager ingredientManager, IIngredientFilterConfig config,
                                   IModIdHelper modIdHelper) {
        for (V ingredient : ingredientManager.getAllIngredients(type)) {
            ingredientManager.createTypedIngredient(type, ingredient)
                    .map(typed -> ListElementInfo.create(typed, ingredientManager, config, modIdHelper))
                    .ifPresent(infos::add);
        }
    }

    /** Fresh element infos for existing elements, keeping each element itself. */
    public static List<IListElementInfo<?>> rebuildList(IIngredientManager ingredientManager,
                                                        Collection<IListElement<?>> elements,
                                                        IIngredientFilterConfig config, IModIdHelper modIdHelper) {
        List<IListElementInfo<?>> infos = new ArrayList<>(elements.size());
        for (IListElement<?> element : elements) {
            IListElementInfo<?> info = ListElementInfo.create(element, ingredientManager, config, modIdHelper);
            if (info != null) {
                infos.add(info);
            }
        }
        return infos;
    }
}
