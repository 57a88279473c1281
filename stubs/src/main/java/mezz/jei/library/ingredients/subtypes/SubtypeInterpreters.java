// Stand-in for JEI's SubtypeInterpreters: the subtype interpreter registered for each ingredient base (e.g. an Item).
package mezz.jei.library.ingredients.subtypes;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;

public class SubtypeInterpreters {
    private Map<Object, ISubtypeInterpreter<?>> map = new HashMap<>();

    public <B, I> boolean addInterpreter(IIngredientTypeWithSubtypes<B, I> ingredientType, B ingredientBase, IIngredientSubtypeInterpreter<I> interpreter) {
        return addInterpreter(ingredientType, ingredientBase, new LegacyInterpreterAdapter<>(interpreter));
    }

    public <B, I> boolean addInterpreter(IIngredientTypeWithSubtypes<B, I> ingredientType, B ingredientBase, ISubtypeInterpreter<I> interpreter) {
        if (!ingredientType.getIngredientBaseClass().isInstance(ingredientBase)) {
            throw new IllegalArgumentException(String.format("base must be instance of %s but got %s instead",
                ingredientType.getIngredientBaseClass(), ingredientBase.getClass()));
        }
        return map.putIfAbsent(ingredientBase, interpreter) == null;
    }

    @SuppressWarnings("unchecked")
    public <B, I> Optional<ISubtypeInterpreter<I>> get(IIngredientTypeWithSubtypes<B, I> ingredientType, I ingredient) {
        B ingredientBase = ingredientType.getBase(ingredient);
        return Optional.ofNullable((ISubtypeInterpreter<I>) map.get(ingredientBase));
    }

    public <B, T> boolean contains(IIngredientTypeWithSubtypes<B, T> ingredientType, T ingredient) {
        return map.containsKey(ingredientType.getBase(ingredient));
    }
}
