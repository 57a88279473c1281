/*
 * Maps each ingredient type and uid to the recipes that use it, keeping each distinct recipe once
 * in an id-ordered list and storing only ids in the per-type maps. add gives recipes ids by
 * identity and packs each uid's entry into one long, moving to a growable int array once a second
 * recipe arrives. get decodes that entry and copies the recipes into a new read-only list. One
 * lock guards every access.
 */
package dev.renviria;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import mezz.jei.api.ingredients.IIngredientType;

import org.apache.logging.log4j.LogManager;
import org.jetbrains.annotations.Nullable;

/**
 * Ingredient-to-recipe index that stores each recipe once and links to it by an int id.
 */
public final class CompactRecipeIndex<R> {

	private static final Object NULL_UID = new Object();
	/**
	 * Zero means an absent uid, so a single recipe is stored as its id plus one: recipe id 0 is
	 * stored as 1.
	 */
	private static final long MISSING = 0L;
	/**
	 * Marks an entry held in multis; casting to int drops this bit and leaves the multis index, so
	 * MULTI_BIT | 3 reads back as index 3.
	 */
	private static final long MULTI_BIT = 1L << 33;
	/**
	 * Static, so the compact message is logged once across all instances.
	 */
	private static volatile boolean logged;

	private final Object lock = new Object();
	private final ArrayList<R> byId = new ArrayList<>();
	@Nullable
	private IdentityHashMap<R, Integer> toId = new IdentityHashMap<>();
	private final Map<IIngredientType<?>, Object2LongOpenHashMap<Object>> rowsByType = new HashMap<>();
	private final ArrayList<Multi> multis = new ArrayList<>();

	public void add(IIngredientType<?> type, Object uid, R recipe) {
		if (recipe == null) {
			return;
		}
		synchronized (lock) {
			int id = idOf(recipe);
			Object2LongOpenHashMap<Object> rows = rows(type);
			Object key = key(uid);
			long current = rows.getLong(key);
			if (current == MISSING) {
				rows.put(key, id + 1L);
				return;
			}
			// Second recipe for this uid: stored 1 and new id 4 become a Multi holding [0, 4], and
			// the entry becomes MULTI_BIT plus that Multi's index.
			if ((current & MULTI_BIT) == 0) {
				Multi multi = new Multi((int) current - 1, id);
				rows.put(key, MULTI_BIT | multis.size());
				multis.add(multi);
				return;
			}
			// Third and later recipes append; adding the same recipe twice under one uid lists it
			// twice.
			multis.get((int) current).add(id);
		}
	}

	public List<R> get(IIngredientType<?> type, Object uid) {
		synchronized (lock) {
			Object2LongOpenHashMap<Object> rows = rowsByType.get(type);
			if (rows == null) {
				return List.of();
			}
			long current = rows.getLong(key(uid));
			if (current == MISSING) {
				return List.of();
			}
			if ((current & MULTI_BIT) == 0) {
				return freezeOne((int) current - 1);
			}
			Multi multi = multis.get((int) current);
			// Each call copies into a new array, so later adds never show in a list already
			// returned.
			return freeze(multi.data, multi.size);
		}
	}

	public void compact() {
		synchronized (lock) {
			byId.trimToSize();
			for (Multi multi : multis) {
				multi.trim();
			}
			multis.trimToSize();
			for (Object2LongOpenHashMap<Object> rows : rowsByType.values()) {
				rows.trim();
			}
			toId = null;
			if (!logged) {
				logged = true;
				LogManager.getLogger(CompactRecipeIndex.class)
						.info("JEI Async: keeping recipe links in the ingredient maps");
			}
		}
	}

	private int idOf(R recipe) {
		IdentityHashMap<R, Integer> ids = toId;
		if (ids == null) {
			ids = new IdentityHashMap<>(Math.max(byId.size(), 1));
			for (int i = 0; i < byId.size(); i++) {
				ids.put(byId.get(i), i);
			}
			toId = ids;
		}
		Integer existing = ids.get(recipe);
		if (existing != null) {
			return existing;
		}
		int id = byId.size();
		byId.add(recipe);
		ids.put(recipe, id);
		return id;
	}

	private Object2LongOpenHashMap<Object> rows(IIngredientType<?> type) {
		Object2LongOpenHashMap<Object> rows = rowsByType.get(type);
		if (rows == null) {
			rows = newMap(1024);
			rowsByType.put(type, rows);
		}
		return rows;
	}

	private List<R> freezeOne(int id) {
		Object[] values = {byId.get(id)};
		return new Frozen<>(values);
	}

	private List<R> freeze(int[] data, int size) {
		if (size == 0) {
			return List.of();
		}
		Object[] array = new Object[size];
		for (int i = 0; i < size; i++) {
			array[i] = byId.get(data[i]);
		}
		return new Frozen<>(array);
	}

	private static Object2LongOpenHashMap<Object> newMap(int expected) {
		Object2LongOpenHashMap<Object> map =
				new Object2LongOpenHashMap<>(Math.max(expected, 1));
		map.defaultReturnValue(MISSING);
		return map;
	}

	private static Object key(Object uid) {
		return uid == null ? NULL_UID : uid;
	}

	/**
	 * Fixed-size list over its own array; AbstractList rejects add and set with
	 * UnsupportedOperationException.
	 */
	public static final class Frozen<R> extends AbstractList<R> implements RandomAccess {
		private final Object[] values;

		private Frozen(Object[] values) {
			this.values = values;
		}

		@Override
		public int size() {
			return values.length;
		}

		@Override
		@SuppressWarnings("unchecked")
		public R get(int index) {
			return (R) values[index];
		}
	}

	private static final class Multi {
		private int[] data;
		private int size;

		private Multi(int first, int second) {
			data = new int[]{first, second};
			size = 2;
		}

		private void add(int value) {
			if (size == data.length) {
				// Capacity doubles when full: 2, 4, 8 and so on.
				data = Arrays.copyOf(data, data.length << 1);
			}
			data[size++] = value;
		}

		private void trim() {
			if (data.length != size) {
				// A Multi starts at two ids and only grows, so its size is never below 1 here.
				data = Arrays.copyOf(data, Math.max(size, 1));
			}
		}
	}
}
