// Stand-in for JEI's IIngredientHelper: names, identifies and copies ingredients of one type, with their tags,
// tooltip lines and creative tabs.
package mezz.jei.api.ingredients;

import java.util.List;
import java.util.stream.Stream;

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

    default Stream<ResourceLocation> getTagStream(V ingredient) {
        return Stream.empty();
    }

    /** The tooltip lines shown for the ingredient (no renderer here: the helper gives them). */
    default List<String> getTooltipLines(V ingredient) {
        // JEI's own IIngredientHelper has neither this method nor getCreativeTabNames; JEI takes
        // tooltips from the ingredient's renderer.
        return List.of(getDisplayName(ingredient));
    }

    /** The names of the creative tabs that list the ingredient. */
    default List<String> getCreativeTabNames(V ingredient) {
        return List.of();
    }
}
