// Stand-in for JEI's legacy IIngredientSubtypeInterpreter: subtype info as a string.
package mezz.jei.api.ingredients.subtypes;

import java.util.function.BiFunction;

@FunctionalInterface
public interface IIngredientSubtypeInterpreter<T> extends BiFunction<T, UidContext, String> {
    String NONE = "";

    @Override
    String apply(T ingredient, UidContext context);
}
