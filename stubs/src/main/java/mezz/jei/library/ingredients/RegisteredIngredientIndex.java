// Stand-in for JEI's RegisteredIngredientIndex: one type's registered ingredients by uid and by grouping uid.
package mezz.jei.library.ingredients;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;

import org.jetbrains.annotations.Nullable;

public class RegisteredIngredientIndex<T> {
    private IIngredientHelper<T> ingredientHelper;
    private Map<Object, ITypedIngredient<T>> ingredientsByUid = new LinkedHashMap<>();
    private Map<Object, List<ITypedIngredient<T>>> ingredientsByGroupingUid = new LinkedHashMap<>();

    public RegisteredIngredientIndex(IIngredientHelper<T> ingredientHelper) {
        this.ingredientHelper = ingredientHelper;
    }

    private @Nullable Object getUid(ITypedIngredient<T> typedIngredient) {
        try {
            return ingredientHelper.getUid(typedIngredient, UidContext.Ingredient);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private @Nullable Object getGroupingUid(ITypedIngredient<T> typedIngredient) {
        IIngredientType<T> type = typedIngredient.getType();
        if (type instanceof IIngredientTypeWithSubtypes<?, T> typeWithSubtypes) {
            return typeWithSubtypes.getBase(typedIngredient.getIngredient());
        }
        return getUid(typedIngredient);
    }

    private void addToGroup(@Nullable Object groupingUid, ITypedIngredient<T> typedIngredient) {
        if (groupingUid != null) {
            ingredientsByGroupingUid.computeIfAbsent(groupingUid, k -> new ArrayList<>()).add(typedIngredient);
        }
    }

    private void replaceInGroup(@Nullable Object groupingUid, ITypedIngredient<T> oldIngredient, ITypedIngredient<T> newIngredient) {
        List<ITypedIngredient<T>> group = groupingUid == null ? null : ingredientsByGroupingUid.get(groupingUid);
        int index = group == null ? -1 : group.indexOf(oldIngredient);
        if (index >= 0) {
            group.set(index, newIngredient);
        } else {
            addToGroup(groupingUid, newIngredient);
        }
    }

    private void removeFromGroup(@Nullable Object groupingUid, ITypedIngredient<T> typedIngredient) {
        List<ITypedIngredient<T>> group = groupingUid == null ? null : ingredientsByGroupingUid.get(groupingUid);
        if (group != null && group.remove(typedIngredient) && group.isEmpty()) {
            ingredientsByGroupingUid.remove(groupingUid);
        }
    }

    public void add(ITypedIngredient<T> typedIngredient) {
        Object uid = getUid(typedIngredient);
        if (uid == null) {
            return;
        }
        Object groupingUid = getGroupingUid(typedIngredient);
        ITypedIngredient<T> oldValue = ingredientsByUid.put(uid, typedIngredient);
        if (oldValue == null) {
            addToGroup(groupingUid, typedIngredient);
        } else {
            Object oldGroupingUid = getGroupingUid(oldValue);
            if (Objects.equals(oldGroupingUid, groupingUid)) {
                replaceInGroup(groupingUid, oldValue, typedIngredient);
            } else {
                removeFromGroup(oldGroupingUid, oldValue);
                addToGroup(groupingUid, typedIngredient);
            }
        }
    }

    public void remove(ITypedIngredient<T> typedIngredient) {
        Object uid = getUid(typedIngredient);
        if (uid == null) {
            return;
        }
        ITypedIngredient<T> removed = ingredientsByUid.remove(uid);
        if (removed != null) {
            removeFromGroup(getGroupingUid(removed), removed);
        }
    }

    public @Nullable ITypedIngredient<T> getIngredientByUid(Object uid) {
        return ingredientsByUid.get(uid);
    }

    public Optional<ITypedIngredient<T>> getByUid(String uid) {
        ITypedIngredient<T> ingredient = ingredientsByUid.get(uid);
        if (ingredient != null) {
            return Optional.of(ingredient);
        }
        return ingredientsByUid.values().stream()
            .filter(typed -> uid.equals(ingredientHelper.getUniqueId(typed.getIngredient(), UidContext.Ingredient)))
            .findFirst();
    }

    public List<ITypedIngredient<T>> getIngredientsByGroupingUid(Object groupingUid) {
        List<ITypedIngredient<T>> ingredients = ingredientsByGroupingUid.get(groupingUid);
        return ingredients == null ? List.of() : Collections.unmodifiableList(ingredients);
    }

    public Collection<ITypedIngredient<T>> getAllIngredients() {
        return Collections.unmodifiableCollection(ingredientsByUid.values());
    }
}
