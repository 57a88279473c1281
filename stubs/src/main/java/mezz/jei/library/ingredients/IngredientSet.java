// Stand-in for JEI's IngredientSet: a set of ingredients that are equal when their uids are.
package mezz.jei.library.ingredients;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.subtypes.UidContext;

import org.jetbrains.annotations.Nullable;

public class IngredientSet<V> extends AbstractSet<V> {
    private IIngredientHelper<V> ingredientHelper;
    private UidContext context;
    private Map<Object, V> ingredients = new LinkedHashMap<>();

    private IngredientSet(IIngredientHelper<V> ingredientHelper, UidContext context) {
        this.ingredientHelper = ingredientHelper;
        this.context = context;
    }

    public static <V> IngredientSet<V> create(IIngredientHelper<V> ingredientHelper, UidContext context) {
        return new IngredientSet<>(ingredientHelper, context);
    }

    private @Nullable Object getUid(V ingredient) {
        try {
            return ingredientHelper.getUid(ingredient, context);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean add(V ingredient) {
        Object uid = getUid(ingredient);
        return uid != null && ingredients.put(uid, ingredient) == null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(Object ingredient) {
        Object uid = getUid((V) ingredient);
        return uid != null && ingredients.remove(uid) != null;
    }

    @Override
    public boolean removeAll(Collection<?> toRemove) {
        boolean changed = false;
        for (Object ingredient : toRemove) {
            changed |= remove(ingredient);
        }
        return changed;
    }

    @Override
    public boolean contains(Object o) {
        Class<? extends V> ingredientClass = ingredientHelper.getIngredientType().getIngredientClass();
        if (!ingredientClass.isInstance(o)) {
            return false;
        }
        Object uid = getUid(ingredientClass.cast(o));
        return uid != null && ingredients.containsKey(uid);
    }

    public Optional<V> getByUid(String uid) {
        V value = ingredients.get(uid);
        if (value != null) {
            return Optional.of(value);
        }
        for (V ingredient : ingredients.values()) {
            if (uid.equals(ingredientHelper.getUniqueId(ingredient, context))) {
                return Optional.of(ingredient);
            }
        }
        return Optional.empty();
    }

    @Override
    public void clear() {
        ingredients.clear();
    }

    @Override
    public Iterator<V> iterator() {
        return ingredients.values().iterator();
    }

    @Override
    public int size() {
        return ingredients.size();
    }
}
