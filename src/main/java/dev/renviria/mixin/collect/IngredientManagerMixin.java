/*
 * Overwrites JEI's runtime ingredient add and remove methods, plus listener registration and
 * clearing. Every access to the listeners list happens inside synchronized(listeners). Add and
 * remove copy the list under that lock, then call each listener once, outside the lock, with the
 * whole batch. A listener registered or cleared during a notification round therefore does not
 * affect that round. Each add or remove logs the input count and elapsed milliseconds.
 */
package dev.renviria.mixin.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.ingredients.IngredientInfo;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.ingredients.RegisteredIngredients;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Snapshots the listener list under its lock before notifying listeners.
 */
@Mixin(value = IngredientManager.class, remap = false)
public abstract class IngredientManagerMixin implements IIngredientManager {

	private static final Logger LOGGER = LogManager.getLogger();

	@Shadow private RegisteredIngredients registeredIngredients;
	@Shadow private List<IIngredientListener> listeners;

	/**
	 * @reason Batch runtime ingredient listener notifications.
	 */
	@Overwrite
	@Override
	public <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
		ErrorUtil.checkNotNull(ingredientType, "ingredientType");
		// A null type or an empty collection is rejected before any work or notification.
		ErrorUtil.checkNotEmpty(ingredients, "ingredients");
		IngredientInfo<V> ingredientInfo = registeredIngredients.getIngredientInfo(ingredientType);
		IIngredientHelper<V> ingredientHelper = ingredientInfo.getIngredientHelper();

		long started = System.nanoTime();
		List<ITypedIngredient<V>> validTypedIngredients = new ArrayList<>(ingredients.size());
		for (V ingredient : ingredients) {
			// Ingredients not on the server, or rejected by createAndFilterInvalid, are skipped
			// with a warning rather than failing the batch.
			if (!ingredientHelper.isIngredientOnServer(ingredient)) {
				LOGGER.warn("Attempted to add an Ingredient that is not on the server: {}", ingredientHelper.getErrorInfo(ingredient));
				continue;
			}

			ITypedIngredient<V> typedIngredient = TypedIngredient.createAndFilterInvalid(ingredientHelper, ingredientType, ingredient, false);
			if (typedIngredient == null) {
				LOGGER.warn("Attempted to add an invalid ingredient at runtime: {}", ingredientHelper.getErrorInfo(ingredient));
				continue;
			}
			validTypedIngredients.add(typedIngredient);
		}
		// Stored before listeners hear of them, so a listener sees the ingredients already
		// present.
		ingredientInfo.addIngredients(validTypedIngredients);

		List<IIngredientListener> listenersSnapshot;
		synchronized (listeners) {
			listenersSnapshot = List.copyOf(listeners);
		}
		if (!listenersSnapshot.isEmpty()) {
			// Every listener gets the same list. It can be empty if every input was skipped, and
			// listeners are still called in that case.
			listenersSnapshot.forEach(listener -> listener.onIngredientsAdded(ingredientHelper, validTypedIngredients));
		}

		// Integer milliseconds covering filtering, storing and notifying. The logged count is the
		// input size, including skipped ingredients.
		long elapsed = (System.nanoTime() - started) / 1_000_000;
		LOGGER.info("Ingredients are being added at runtime: {} {} ({} ms)", ingredients.size(), ingredientType.getIngredientClass().getName(), elapsed);
	}

	/**
	 * @reason Batch runtime ingredient listener notifications.
	 */
	@Overwrite
	@Override
	public <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
		ErrorUtil.checkNotNull(ingredientType, "ingredientType");
		ErrorUtil.checkNotEmpty(ingredients, "ingredients");
		IngredientInfo<V> ingredientInfo = registeredIngredients.getIngredientInfo(ingredientType);
		IIngredientHelper<V> ingredientHelper = ingredientInfo.getIngredientHelper();

		long started = System.nanoTime();
		List<ITypedIngredient<V>> typedIngredients = TypedIngredient.createAndFilterInvalidNonnullList(this, ingredientType, ingredients, false);
		// Removal happens before notification, mirroring the add path.
		ingredientInfo.removeIngredients(typedIngredients);

		List<IIngredientListener> listenersSnapshot;
		synchronized (listeners) {
			listenersSnapshot = List.copyOf(listeners);
		}
		if (!listenersSnapshot.isEmpty()) {
			listenersSnapshot.forEach(listener -> listener.onIngredientsRemoved(ingredientHelper, typedIngredients));
		}

		long elapsed = (System.nanoTime() - started) / 1_000_000;
		LOGGER.info("Ingredients are being removed at runtime: {} {} ({} ms)", ingredients.size(), ingredientType.getIngredientClass().getName(), elapsed);
	}

	/**
	 * @reason Register listeners under the listener list lock.
	 */
	@Overwrite
	@Override
	public void registerIngredientListener(IIngredientListener listener) {
		ErrorUtil.checkNotNull(listener, "listener");
		// Same lock the add and remove paths use for their snapshot, so a registration is either
		// in a round's copy or waits for the next round.
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * @reason Clear listeners under the listener list lock.
	 */
	@Overwrite
	public void onRuntimeStopped() {
		synchronized (listeners) {
			listeners.clear();
		}
	}
}
