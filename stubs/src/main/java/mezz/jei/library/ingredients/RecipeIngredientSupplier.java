// Stand-in for JEI's RecipeIngredientSupplier: the ingredients of one recipe, by role, and its focus links (one per slot).
package mezz.jei.library.ingredients;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

public class RecipeIngredientSupplier {
    /** The ingredients of one slot: a focus on any of them in this role finds the recipe. */
    public record FocusLink(RecipeIngredientRole role, List<ITypedIngredient<?>> ingredients) {
    }

    private final Map<RecipeIngredientRole, List<ITypedIngredient<?>>> ingredients = new EnumMap<>(RecipeIngredientRole.class);
    private final List<FocusLink> focusLinks = new ArrayList<>();

    public void addSlot(RecipeIngredientRole role, List<ITypedIngredient<?>> slotIngredients) {
        ingredients.computeIfAbsent(role, r -> new ArrayList<>()).addAll(slotIngredients);
        if (!slotIngredients.isEmpty()) {
            focusLinks.add(new FocusLink(role, List.copyOf(slotIngredients)));
        }
    }

    public List<ITypedIngredient<?>> getIngredients(RecipeIngredientRole role) {
        return Collections.unmodifiableList(ingredients.getOrDefault(role, List.of()));
    }

    public List<FocusLink> getFocusLinks() {
        return Collections.unmodifiableList(focusLinks);
    }
}
