/*
 * Binds five methods of JEI's recipe uid index by reflection, once and on first use, and hands
 * them out as method handles. Every getter calls ensure first, and each returns null if its method
 * could not be bound. The guard helpers swap the collections an index supplier creates for locking
 * versions, and rethrow passes on a throwable from a handle call unwrapped.
 */
package dev.renviria;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;

/**
 * Lazily bound method handles for the non-public methods of {@code IngredientUidIndex}.
 */
public final class IngredientUidIndexCalls {

	/**
	 * A wrapped call that may throw anything.
	 */
	@FunctionalInterface
	public interface Call {
		Object run() throws Throwable;
	}

	/**
	 * Written after the handles, so a thread that reads true also sees the plain handle fields.
	 */
	private static volatile boolean ready;

	private static MethodHandle getOne;
	private static MethodHandle getPair;
	private static MethodHandle computeExact;
	private static MethodHandle computeGrouping;
	private static MethodHandle forEach;

	private IngredientUidIndexCalls() {
	}

	public static MethodHandle getOne() {
		ensure();
		return getOne;
	}

	public static MethodHandle getPair() {
		ensure();
		return getPair;
	}

	public static MethodHandle computeExact() {
		ensure();
		return computeExact;
	}

	public static MethodHandle computeGrouping() {
		ensure();
		return computeGrouping;
	}

	public static MethodHandle forEach() {
		ensure();
		return forEach;
	}

	/**
	 * An ArrayList whose writes are synchronized.
	 */
	private static final class LockedArrayList extends ArrayList<Object> {

		/**
		 * Fills through super.add without locking, since no other thread can see the list yet;
		 * capacity is at least 1 for an empty source.
		 */
		private LockedArrayList(Collection<?> existing) {
			super(Math.max(existing.size(), 1));
			for (Object o : existing) {
				super.add(o);
			}
		}

		/**
		 * Only the overridden write methods take the list's monitor; get and iteration do not.
		 */
		@Override
		public synchronized boolean add(Object object) {
			return super.add(object);
		}

		@Override
		public synchronized void add(int index, Object object) {
			super.add(index, object);
		}

		@Override
		public synchronized boolean addAll(Collection<?> collection) {
			return super.addAll(collection);
		}

		@Override
		public synchronized boolean addAll(int index, Collection<?> collection) {
			return super.addAll(index, collection);
		}

		@Override
		public synchronized Object remove(int index) {
			return super.remove(index);
		}

		@Override
		public synchronized boolean remove(Object object) {
			return super.remove(object);
		}

		@Override
		public synchronized void trimToSize() {
			super.trimToSize();
		}
	}

	/**
	 * Wraps a supplier so that the collection it creates is passed through {@link #guardValue}.
	 */
	public static Supplier<Object> guarding(Supplier<?> supplier) {
		return () -> guardValue(supplier.get());
	}

	/**
	 * Replaces a plain ArrayList or an ObjectOpenHashSet with a synchronized counterpart; anything
	 * else is returned unchanged.
	 */
	public static Object guardValue(Object created) {
		// The exact-class test passes subclasses through, so a LockedArrayList given again comes
		// back as is rather than wrapped twice.
		if (created instanceof ArrayList<?> list && created.getClass() == ArrayList.class) {
			return new LockedArrayList(list);
		}
		if (created instanceof ObjectOpenHashSet<?> set) {
			return Collections.synchronizedSet(set);
		}
		return created;
	}

	/**
	 * Rethrows any throwable, checked or not, without wrapping it.
	 */
	@SuppressWarnings("unchecked")
	public static <E extends Throwable> void rethrow(Throwable t) throws E {
		// The cast is erased, so the original throwable is thrown unchanged, and at a call site E
		// is inferred as unchecked, so callers need no throws clause.
		throw (E) t;
	}

	private static void ensure() {
		// Fast path; the second check under the lock stops two threads from both binding.
		if (ready) {
			return;
		}
		synchronized (IngredientUidIndexCalls.class) {
			if (ready) {
				return;
			}
			try {
				Class<?> idx =
						Class.forName("mezz.jei.library.recipes.collect.IngredientUidIndex");
				Class<?> ingredientType =
						Class.forName("mezz.jei.api.ingredients.IIngredientType");
				Class<?> supplier = Class.forName("java.util.function.Supplier");
				Class<?> entryConsumer =
						Class.forName("mezz.jei.library.recipes.collect.IngredientUidIndex$EntryConsumer");

				getOne = bind(idx, "get", ingredientType, Object.class);
				getPair = bind(idx, "get", ingredientType, Object.class, Object.class);
				computeExact = bind(idx, "computeExactIfAbsent", ingredientType, Object.class, supplier);
				computeGrouping = bind(idx, "computeGroupingIfAbsent", ingredientType, Object.class, supplier);
				forEach = bind(idx, "forEach", entryConsumer);
			} catch (Throwable t) {
				// Handles that could not be bound stay null.
				LogManager.getLogger()
						.error("JEI Async: could not lock the recipe uid index", t);
			}
			// Set even after a failure, so binding is tried only once, and handles later in the
			// sequence than the failing one are never bound.
			ready = true;
		}
	}

	private static MethodHandle bind(Class<?> owner, String name, Class<?>... params)
			throws ReflectiveOperationException {
		Method method = owner.getDeclaredMethod(name, params);
		// Lifting the access check lets this class's lookup unreflect a non-public method.
		method.setAccessible(true);
		return MethodHandles.lookup().unreflect(method);
	}
}
