/*
 * Replaces the methods of SubtypeInterpreters so that the map from ingredient base to interpreter
 * is touched only while its own monitor is held. Each interpreter is keyed by the base object that
 * the ingredient type derives from an ingredient. Registration keeps the first interpreter stored
 * for a base, and lookups convert the ingredient to its base before reading the map.
 */
package dev.renviria.mixin.collect;

import java.util.Map;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.library.ingredients.subtypes.LegacyInterpreterAdapter;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Makes the subtype-interpreter registry safe for concurrent use by locking
 * the interpreter map on every read and write.
 */
@Mixin(value = SubtypeInterpreters.class, remap = false)
@SuppressWarnings({"OverwriteAuthor", "unchecked"})
public abstract class SubtypeInterpretersMixin {

    @Shadow private Map<Object, ISubtypeInterpreter<?>> map;

    @Overwrite
    public <B, I> boolean addInterpreter(IIngredientTypeWithSubtypes<B, I> ingredientType, B ingredientBase, IIngredientSubtypeInterpreter<I> iIngredientSubtypeInterpreter) {
        // The legacy interpreter is wrapped in LegacyInterpreterAdapter and then goes through the
        // same type check and locked insert as the overload below.
        return addInterpreter(ingredientType, ingredientBase, new LegacyInterpreterAdapter<>(iIngredientSubtypeInterpreter));
    }

    @Overwrite
    public <B, I> boolean addInterpreter(IIngredientTypeWithSubtypes<B, I> ingredientType, B ingredientBase, ISubtypeInterpreter<I> interpreter) {
        // The type check runs before the lock is taken, so a base of the wrong class throws
        // without touching the map.
        if (!ingredientType.getIngredientBaseClass().isInstance(ingredientBase)) {
            throw new IllegalArgumentException(String.format("base must be instance of %s but got %s instead", ingredientType.getIngredientBaseClass(), ingredientBase.getClass()));
        }
        synchronized (map) {
            // Because the check and the put share one lock, two concurrent registrations for the
            // same base cannot both return true. The first one wins and any later one returns
            // false.
            if (map.containsKey(ingredientBase)) {
                return false;
            }
            map.put(ingredientBase, interpreter);
            return true;
        }
    }

    @Overwrite
    public <B, I> Optional<ISubtypeInterpreter<I>> get(IIngredientTypeWithSubtypes<B, I> ingredientType, I ingredient) {
        // getBase runs outside the lock, so only the map read itself is serialized.
        B ingredientBase = ingredientType.getBase(ingredient);
        synchronized (map) {
            ISubtypeInterpreter<I> interpreter = (ISubtypeInterpreter<I>) map.get(ingredientBase);
            return Optional.ofNullable(interpreter);
        }
    }

    @Overwrite
    public <B, T> boolean contains(IIngredientTypeWithSubtypes<B, T> ingredientType, T ingredient) {
        B ingredientBase = ingredientType.getBase(ingredient);
        synchronized (map) {
            return map.containsKey(ingredientBase);
        }
    }
}
