// Stand-in for JEI's LegacyInterpreterAdapter: wraps a string-based IIngredientSubtypeInterpreter as an ISubtypeInterpreter.
package mezz.jei.library.ingredients.subtypes;

import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;

import org.jetbrains.annotations.Nullable;

public class LegacyInterpreterAdapter<T> implements ISubtypeInterpreter<T> {
    private final IIngredientSubtypeInterpreter<T> legacyInterpreter;

    public LegacyInterpreterAdapter(IIngredientSubtypeInterpreter<T> legacyInterpreter) {
        this.legacyInterpreter = legacyInterpreter;
    }

    @Override
    public @Nullable Object getSubtypeData(T ingredient, UidContext context) {
        String info = legacyInterpreter.apply(ingredient, context);
        return info.isEmpty() ? null : info;
    }

    @Override
    public String getLegacyStringSubtypeInfo(T ingredient, UidContext context) {
        return legacyInterpreter.apply(ingredient, context);
    }
}
