// Stand-in for JEI's RecipeTypes: the recipe types of JEI's vanilla categories.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;

import net.minecraft.world.item.crafting.Recipe;

public final class RecipeTypes {
    /**
     * Typed over Recipe here, whereas JEI types CRAFTING over CraftingRecipe.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final RecipeType<Recipe<?>> CRAFTING = RecipeType.create("minecraft", "crafting", (Class) Recipe.class);
    public static final RecipeType<IJeiAnvilRecipe> ANVIL = RecipeType.create("minecraft", "anvil", IJeiAnvilRecipe.class);
    public static final RecipeType<IJeiGrindstoneRecipe> GRINDSTONE = RecipeType.create("minecraft", "grindstone", IJeiGrindstoneRecipe.class);

    private RecipeTypes() {
    }
}
