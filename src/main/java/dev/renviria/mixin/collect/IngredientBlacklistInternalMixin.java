/*
 * Replaces the blacklist's listener callbacks in JEI. Reads and updates of the removed and hidden
 * UID state happen inside synchronized(this). Notifications go out only after that lock is
 * released. Each batch method collects changed ingredients into groups keyed by their exact set of
 * contexts. It then issues one notifyListeners call per group, through the shared helpers
 * renviRiaAddGroup and renviRiaNotifyVisibility. If the weakly held IngredientVisibility is gone,
 * changes are recorded but nobody is notified.
 */
package dev.renviria.mixin.collect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.library.ingredients.IngredientBlacklistInternal;
import mezz.jei.library.ingredients.IngredientVisibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Guards blacklist state with the instance lock and batches visibility notifications.
 */
@Mixin(value = IngredientBlacklistInternal.class, remap = false)
public abstract class IngredientBlacklistInternalMixin implements IIngredientManager.IIngredientListener, IIngredientVisibility.IListener {

	@Shadow private IIngredientManager ingredientManager;
	/**
	 * UIDs here are taken in UidContext.Ingredient. The boolean results of add and remove decide
	 * whether an ingredient actually changed.
	 */
	@Shadow private Set<Object> removedIngredientUids;
	@Shadow private Map<UidContext, Set<Object>> hiddenIngredientUids;
	@Shadow private WeakReference<IngredientVisibility> ingredientVisibilityRef;

	@Shadow
	private <V> boolean isIngredientRemoved(ITypedIngredient<V> typedIngredient, IIngredientHelper<V> ingredientHelper) {
		throw new AssertionError();
	}

	@Shadow
	private <V> boolean isIngredientHidden(ITypedIngredient<V> typedIngredient, IIngredientHelper<V> ingredientHelper, UidContext context) {
		throw new AssertionError();
	}

	@Shadow
	private <T> void notifyListenersOfVisibilityChange(ITypedIngredient<T> ingredient, Collection<UidContext> contexts, boolean visible) {
		throw new AssertionError();
	}

	@Shadow
	private <V> Set<UidContext> updateHiddenContexts(
		ITypedIngredient<V> ingredient,
		IIngredientHelper<V> ingredientHelper,
		Collection<UidContext> contexts,
		boolean visible
	) {
		throw new AssertionError();
	}

	/**
	 * Checks removed and hidden UIDs under the instance lock.
	 */
	public <V> boolean isIngredientBlacklistedByApi(
		ITypedIngredient<V> typedIngredient,
		IIngredientHelper<V> ingredientHelper,
		UidContext context
	) {
		// Both checks run under one lock hold, so a concurrent add or remove cannot change the
		// state between them.
		synchronized (this) {
			if (isIngredientRemoved(typedIngredient, ingredientHelper)) {
				return true;
			}
			return isIngredientHidden(typedIngredient, ingredientHelper, context);
		}
	}

	/**
	 * Batch visibility notifications while preserving JEI's per-UID visibility rules.
	 */
	@Override
	public <V> void onIngredientsAdded(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients) {
		Map<Set<UidContext>, List<ITypedIngredient<V>>> groups = new HashMap<>();
		synchronized (this) {
			for (ITypedIngredient<V> ingredient : ingredients) {
				Object uid = ingredientHelper.getUid(ingredient, UidContext.Ingredient);
				// True only if the UID was present. A duplicate in the same batch finds it already
				// gone and is not notified a second time.
				if (removedIngredientUids.remove(uid)) {
					// Starts from every context and drops those where the ingredient is still
					// hidden. An ingredient hidden everywhere ends up with an empty set, which
					// renviRiaAddGroup ignores.
					Set<UidContext> visibleContexts = EnumSet.allOf(UidContext.class);
					visibleContexts.removeIf(context -> isIngredientHidden(ingredient, ingredientHelper, context));
					renviRiaAddGroup(groups, visibleContexts, ingredient);
				}
			}
		}
		// Called outside the lock, so listener callbacks never run while this instance is locked.
		renviRiaNotifyVisibility(groups, true);
	}

	/**
	 * Batch visibility notifications while preserving JEI's per-UID visibility rules.
	 */
	@Override
	public <V> void onIngredientsRemoved(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients) {
		Map<Set<UidContext>, List<ITypedIngredient<V>>> groups = new HashMap<>();
		synchronized (this) {
			for (ITypedIngredient<V> ingredient : ingredients) {
				Object uid = ingredientHelper.getUid(ingredient, UidContext.Ingredient);
				// Only the first removal of a UID counts. Ingredients already removed produce no
				// notification.
				if (removedIngredientUids.add(uid)) {
					Set<UidContext> changedContexts = EnumSet.allOf(UidContext.class);
					changedContexts.removeIf(context -> isIngredientHidden(ingredient, ingredientHelper, context));
					renviRiaAddGroup(groups, changedContexts, ingredient);
				}
			}
		}
		renviRiaNotifyVisibility(groups, false);
	}

	/**
	 * Routes a single visibility change through the batched path for all contexts.
	 */
	public <V> void onIngredientVisibilityChanged(ITypedIngredient<V> ingredient, boolean visible) {
		// Passes every UidContext value as the contexts.
		onIngredientsVisibilityChanged(
			Set.of(ingredient),
			Set.of(UidContext.values()),
			visible
		);
	}

	/**
	 * Batch visibility updates while preserving JEI's per-UID visibility rules.
	 */
	@Override
	public <V> void onIngredientsVisibilityChanged(Collection<ITypedIngredient<V>> ingredients, Collection<UidContext> contexts, boolean visible) {
		Map<Set<UidContext>, List<ITypedIngredient<V>>> groups = new HashMap<>();
		synchronized (this) {
			for (ITypedIngredient<V> ingredient : ingredients) {
				IIngredientHelper<V> ingredientHelper = ingredientManager.getIngredientHelper(ingredient.getType());
				// The hidden state is updated even for removed ingredients. Those are still left
				// out of the notification groups, as are ingredients whose returned set is empty.
				Set<UidContext> changedContexts = updateHiddenContexts(ingredient, ingredientHelper, contexts, visible);
				if (!isIngredientRemoved(ingredient, ingredientHelper) && !changedContexts.isEmpty()) {
					renviRiaAddGroup(groups, changedContexts, ingredient);
				}
			}
		}
		renviRiaNotifyVisibility(groups, visible);
	}

	private static <V> void renviRiaAddGroup(
		Map<Set<UidContext>, List<ITypedIngredient<V>>> groups,
		Set<UidContext> contexts,
		ITypedIngredient<V> ingredient
	) {
		if (contexts.isEmpty()) {
			return;
		}
		// The immutable copy keeps the key's hash stable. Equal context sets from different
		// ingredients land in one list; for example, two ingredients visible in all contexts share
		// a single notify call.
		groups.computeIfAbsent(Set.copyOf(contexts), ignored -> new ArrayList<>()).add(ingredient);
	}

	private <V> void renviRiaNotifyVisibility(Map<Set<UidContext>, List<ITypedIngredient<V>>> groups, boolean visible) {
		// A missing or cleared reference drops the notifications silently.
		if (groups.isEmpty() || ingredientVisibilityRef == null) {
			return;
		}
		IngredientVisibility visibility = ingredientVisibilityRef.get();
		if (visibility == null) {
			return;
		}
		// Groups are sent in HashMap iteration order, not in input order.
		for (Map.Entry<Set<UidContext>, List<ITypedIngredient<V>>> entry : groups.entrySet()) {
			visibility.notifyListeners(entry.getValue(), entry.getKey(), visible);
		}
	}
}
