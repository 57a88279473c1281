// Stand-in for JEI's ingredient registration: collects the ingredient types, ingredients and helpers plugins register.
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.ingredients.IngredientInfo;
import mezz.jei.library.ingredients.RegisteredIngredients;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;

public class ModIngredientRegistration implements IModIngredientRegistration {
    private final SubtypeInterpreters subtypeInterpreters;
    private final List<IngredientInfo<?>> ingredientInfos = new ArrayList<>();

    public ModIngredientRegistration(SubtypeInterpreters subtypeInterpreters) {
        this.subtypeInterpreters = subtypeInterpreters;
    }

    public SubtypeInterpreters getSubtypeInterpreters() {
        return subtypeInterpreters;
    }

    @Override
    public <V> void register(IIngredientType<V> ingredientType, Collection<V> allIngredients, IIngredientHelper<V> ingredientHelper) {
        ErrorUtil.checkNotNull(ingredientType, "ingredientType");
        ErrorUtil.checkNotNull(allIngredients, "allIngredients");
        ErrorUtil.checkNotNull(ingredientHelper, "ingredientHelper");
        IngredientInfo<V> info = new IngredientInfo<>(ingredientType, allIngredients, ingredientHelper);
        synchronized (ingredientInfos) {
            for (IngredientInfo<?> existing : ingredientInfos) {
                if (existing.getIngredientType().getIngredientClass() == ingredientType.getIngredientClass()) {
                    throw new IllegalArgumentException("Ingredient type has already been registered: " + ingredientType.getIngredientClass());
                }
            }
            ingredientInfos.add(info);
        }
    }

    public RegisteredIngredients createRegisteredIngredients() {
        synchronized (ingredientInfos) {
            return new RegisteredIngredients(List.copyOf(ingredientInfos));
        }
    }
}
