/*
 * Resolves an ingredient class, or a base ingredient, to its registered ingredient type, locking
 * each lookup cache on its own map. On a miss, orderedTypes is scanned in order and the first
 * match is cached, so when several types fit, the earlier one wins.
 */
package dev.renviria.mixin.collect;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.ingredients.RegisteredIngredients;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Guards the class-to-type lookup caches, which are filled lazily on lookup.
 */
@Mixin(value = RegisteredIngredients.class, remap = false)
public abstract class RegisteredIngredientsMixin {

    @Shadow
    private List<IIngredientType<?>> orderedTypes;
    @Shadow
    private Map<Class<?>, IIngredientType<?>> classToType;
    @Shadow
    private Map<Class<?>, IIngredientTypeWithSubtypes<?, ?>> baseClassToType;

    /**
     * Matches the first type whose ingredient class is the given class or one of its supertypes.
     * Example: if orderedTypes lists a type for a superclass before one for the exact class, the
     * superclass type is returned and cached for that class. With no match the result is null and
     * nothing is cached, so the scan repeats on the next call.
     */
    @Overwrite
    public <V> IIngredientType<V> getIngredientType(Class<? extends V> ingredientClass) {
        ErrorUtil.checkNotNull(ingredientClass, "ingredientClass");
        synchronized (this.classToType) {
            {
                @SuppressWarnings("unchecked")
                IIngredientType<V> ingredientType = (IIngredientType<V>) this.classToType.get(ingredientClass);
                if (ingredientType != null) {
                    return ingredientType;
                }
            }
            for (IIngredientType<?> ingredientType : this.orderedTypes) {
                Class<?> typeClass = ingredientType.getIngredientClass();
                if (typeClass.isAssignableFrom(ingredientClass)) {
                    @SuppressWarnings({"ConstantConditions", "unchecked"})
                    IIngredientType<V> castIngredientType = (IIngredientType<V>) ingredientType;
                    this.classToType.put(ingredientClass, castIngredientType);
                    return castIngredientType;
                }
            }
            return null;
        }
    }

    /**
     * The cache is keyed by the runtime class of the base ingredient, and matching uses
     * isInstance, so only types with subtypes are considered. A null base ingredient throws at
     * getClass, and no match returns Optional.empty without caching anything.
     */
    @Overwrite
    public <I, B> Optional<IIngredientTypeWithSubtypes<B, I>> getIngredientTypeWithSubtypesFromBase(B baseIngredient) {
        Class<?> baseIngredientClass = baseIngredient.getClass();
        synchronized (this.baseClassToType) {
            {
                @SuppressWarnings("unchecked")
                IIngredientTypeWithSubtypes<B, I> ingredientType = (IIngredientTypeWithSubtypes<B, I>) this.baseClassToType.get(baseIngredientClass);
                if (ingredientType != null) {
                    return Optional.of(ingredientType);
                }
            }
            for (IIngredientType<?> ingredientType : this.orderedTypes) {
                if (ingredientType instanceof IIngredientTypeWithSubtypes<?, ?> ingredientTypeWithSubtypes) {

                    Class<?> ingredientBaseClass = ingredientTypeWithSubtypes.getIngredientBaseClass();
                    if (ingredientBaseClass.isInstance(baseIngredient)) {
                        @SuppressWarnings({"ConstantConditions", "unchecked"})
                        IIngredientTypeWithSubtypes<B, I> castedIngredientType = (IIngredientTypeWithSubtypes<B, I>) ingredientTypeWithSubtypes;
                        this.baseClassToType.put(baseIngredientClass, castedIngredientType);
                        return Optional.of(castedIngredientType);
                    }
                }
            }
            return Optional.empty();
        }
    }
}
