/*
 * Generates a public call into RecipeManagerInternal's private getRecipeCategoriesUncached,
 * passing the valid categories, focus group and craftable flag straight through and returning its
 * stream.
 */
package dev.renviria.mixin.collect;

import java.util.Collection;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.recipes.RecipeManagerInternal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = RecipeManagerInternal.class, remap = false)
public interface RecipeManagerInternalInvoker {

    @Invoker("getRecipeCategoriesUncached")
    Stream<IRecipeCategory<?>> renviRiaRecipeCategoriesUncached(Collection<IRecipeCategory<?>> validRecipeCategories, IFocusGroup focuses, boolean craftable);

}
