// Stand-in for JEI's IngredientBlacklistInternal: ingredients removed at runtime or hidden per uid context.
package mezz.jei.library.ingredients;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;

import org.jetbrains.annotations.Nullable;

public class IngredientBlacklistInternal implements IIngredientManager.IIngredientListener, IIngredientVisibility.IListener {
    private IIngredientManager ingredientManager;
    private Set<Object> removedIngredientUids = new HashSet<>();
    private Map<UidContext, Set<Object>> hiddenIngredientUids = new EnumMap<>(UidContext.class);
    private @Nullable WeakReference<IngredientVisibility> ingredientVisibilityRef;

    public IngredientBlacklistInternal(IIngredientManager ingredientManager) {
        this.ingredientManager = ingredientManager;
        for (UidContext context : UidContext.values()) {
            hiddenIngredientUids.put(context, new HashSet<>());
        }
    }

    public void registerIngredientVisibility(IngredientVisibility ingredientVisibility) {
        this.ingredientVisibilityRef = new WeakReference<>(ingredientVisibility);
    }

    public <V> boolean isIngredientBlacklistedByApi(ITypedIngredient<V> typedIngredient, IIngredientHelper<V> ingredientHelper, UidContext context) {
        return isIngredientRemoved(typedIngredient, ingredientHelper) || isIngredientHidden(typedIngredient, ingredientHelper, context);
    }

    private <V> boolean isIngredientRemoved(ITypedIngredient<V> typedIngredient, IIngredientHelper<V> ingredientHelper) {
        return removedIngredientUids.contains(ingredientHelper.getUid(typedIngredient, UidContext.Ingredient));
    }

    private <V> boolean isIngredientHidden(ITypedIngredient<V> typedIngredient, IIngredientHelper<V> ingredientHelper, UidContext context) {
        return hiddenIngredientUids.get(context).contains(ingredientHelper.getUid(typedIngredient, context));
    }

    private <V> Set<UidContext> updateHiddenContexts(ITypedIngredient<V> ingredient, IIngredientHelper<V> ingredientHelper,
                                                     Collection<UidContext> contexts, boolean visible) {
        Set<UidContext> changed = EnumSet.noneOf(UidContext.class);
        for (UidContext context : contexts) {
            Object uid = ingredientHelper.getUid(ingredient, context);
            Set<Object> hidden = hiddenIngredientUids.get(context);
            if (visible ? hidden.remove(uid) : hidden.add(uid)) {
                changed.add(context);
            }
        }
        return changed;
    }

    private <T> void notifyListenersOfVisibilityChange(ITypedIngredient<T> ingredient, Collection<UidContext> contexts, boolean visible) {
        IngredientVisibility ingredientVisibility = ingredientVisibilityRef == null ? null : ingredientVisibilityRef.get();
        if (ingredientVisibility != null && !contexts.isEmpty()) {
            ingredientVisibility.notifyListeners(List.of(ingredient), contexts, visible);
        }
    }

    private <V> Set<UidContext> visibleContexts(ITypedIngredient<V> ingredient, IIngredientHelper<V> ingredientHelper) {
        Set<UidContext> contexts = EnumSet.allOf(UidContext.class);
        contexts.removeIf(context -> isIngredientHidden(ingredient, ingredientHelper, context));
        return contexts;
    }

    @Override
    public <V> void onIngredientsAdded(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients) {
        for (ITypedIngredient<V> ingredient : ingredients) {
            if (removedIngredientUids.remove(ingredientHelper.getUid(ingredient, UidContext.Ingredient))) {
                notifyListenersOfVisibilityChange(ingredient, visibleContexts(ingredient, ingredientHelper), true);
            }
        }
    }

    @Override
    public <V> void onIngredientsRemoved(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients) {
        for (ITypedIngredient<V> ingredient : ingredients) {
            if (removedIngredientUids.add(ingredientHelper.getUid(ingredient, UidContext.Ingredient))) {
                notifyListenersOfVisibilityChange(ingredient, visibleContexts(ingredient, ingredientHelper), false);
            }
        }
    }

    @Override
    public <V> void onIngredientVisibilityChanged(ITypedIngredient<V> ingredient, boolean visible) {
        onIngredientsVisibilityChanged(List.of(ingredient), Set.of(UidContext.values()), visible);
    }

    @Override
    public <V> void onIngredientsVisibilityChanged(Collection<ITypedIngredient<V>> ingredients, Collection<UidContext> contexts, boolean visible) {
        for (ITypedIngredient<V> ingredient : ingredients) {
            IIngredientHelper<V> ingredientHelper = ingredientManager.getIngredientHelper(ingredient.getType());
            Set<UidContext> changed = updateHiddenContexts(ingredient, ingredientHelper, contexts, visible);
            if (!isIngredientRemoved(ingredient, ingredientHelper)) {
                notifyListenersOfVisibilityChange(ingredient, changed, visible);
            }
        }
    }
}
