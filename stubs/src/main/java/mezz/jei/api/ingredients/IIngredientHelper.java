// Stand-in for JEI's IIngredientHelper: names, identifies and copies ingredients of one type.
package mezz.jei.api.ingredients;

import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface IIngredientHelper<V> {
    IIngredientType<V> getIngredientType();

    String getDisplayName(V ingredient);

    String getUniqueId(V ingredient, UidContext context);

    default Object getUid(V ingredient, UidContext context) {
        return getUniqueId(ingredient, context);
    }

    default Object getUid(ITypedIngredient<V> typedIngredient, UidContext context) {
        return getUid(typedIngredient.getIngredient(), context);
    }

    default boolean hasSubtypes(V ingredient) {
        return false;
    }

    ResourceLocation getResourceLocation(V ingredient);

    V copyIngredient(V ingredient);

    default V normalizeIngredient(V ingredient) {
        return copyIngredient(ingredient);
    }

    default boolean isValidIngredient(V ingredient) {
        return true;
    }

    default boolean isIngredientOnServer(V ingredient) {
        return true;
    }

    String getErrorInfo(@Nullable V ingredient);
}
