// Stand-in for JEI's RegisteredIngredients: the registered ingredient types in order, with class-to-type lookups.
package mezz.jei.library.ingredients;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.common.util.ErrorUtil;

import org.jetbrains.annotations.Nullable;

public class RegisteredIngredients {
    private List<IIngredientType<?>> orderedTypes = new ArrayList<>();
    private Map<IIngredientType<?>, IngredientInfo<?>> typeToInfo = new IdentityHashMap<>();
    private Map<Class<?>, IIngredientType<?>> classToType = new HashMap<>();
    private Map<Class<?>, IIngredientTypeWithSubtypes<?, ?>> baseClassToType = new HashMap<>();

    public RegisteredIngredients(List<IngredientInfo<?>> ingredientInfos) {
        for (IngredientInfo<?> info : ingredientInfos) {
            orderedTypes.add(info.getIngredientType());
            typeToInfo.put(info.getIngredientType(), info);
        }
    }

    @SuppressWarnings("unchecked")
    public <V> IngredientInfo<V> getIngredientInfo(IIngredientType<V> ingredientType) {
        IngredientInfo<?> info = typeToInfo.get(ingredientType);
        if (info == null) {
            throw new IllegalArgumentException("Unknown ingredient type: " + ingredientType.getIngredientClass());
        }
        return (IngredientInfo<V>) info;
    }

    public List<IIngredientType<?>> getIngredientTypes() {
        return orderedTypes;
    }

    @SuppressWarnings("unchecked")
    public <V> @Nullable IIngredientType<V> getIngredientType(Class<? extends V> ingredientClass) {
        ErrorUtil.checkNotNull(ingredientClass, "ingredientClass");
        IIngredientType<V> cached = (IIngredientType<V>) classToType.get(ingredientClass);
        if (cached != null) {
            return cached;
        }
        for (IIngredientType<?> ingredientType : orderedTypes) {
            if (ingredientType.getIngredientClass().isAssignableFrom(ingredientClass)) {
                classToType.put(ingredientClass, ingredientType);
                return (IIngredientType<V>) ingredientType;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <I, B> Optional<IIngredientTypeWithSubtypes<B, I>> getIngredientTypeWithSubtypesFromBase(B baseIngredient) {
        Class<?> baseClass = baseIngredient.getClass();
        IIngredientTypeWithSubtypes<B, I> cached = (IIngredientTypeWithSubtypes<B, I>) baseClassToType.get(baseClass);
        if (cached != null) {
            return Optional.of(cached);
        }
        for (IIngredientType<?> ingredientType : orderedTypes) {
            if (ingredientType instanceof IIngredientTypeWithSubtypes<?, ?> typeWithSubtypes
                && typeWithSubtypes.getIngredientBaseClass().isInstance(baseIngredient)) {
                baseClassToType.put(baseClass, typeWithSubtypes);
                return Optional.of((IIngredientTypeWithSubtypes<B, I>) typeWithSubtypes);
            }
        }
        return Optional.empty();
    }
}
