// Stand-in for JEI's vanilla recipe categories (crafting, anvil, grindstone): a type, a title and a slot layout.
package mezz.jei.library.plugins.vanilla;

import java.util.function.BiConsumer;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;

public class VanillaRecipeCategory<T> implements IRecipeCategory<T> {
    private final RecipeType<T> recipeType;
    private final Component title;
    private final BiConsumer<IRecipeLayoutBuilder, T> layout;

    public VanillaRecipeCategory(RecipeType<T> recipeType, String title, BiConsumer<IRecipeLayoutBuilder, T> layout) {
        this.recipeType = recipeType;
        this.title = Component.m_237113_(title);
        this.layout = layout;
    }

    @Override
    public RecipeType<T> getRecipeType() {
        return recipeType;
    }

    @Override
    public Component getTitle() {
        return title;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses) {
        layout.accept(builder, recipe);
    }
}
