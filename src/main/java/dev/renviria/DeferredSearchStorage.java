/*
 * One shared, stateless storage whose lookups never call the consumer they are given, so a caller
 * gets no callback at all rather than an empty collection.
 */
package dev.renviria;

import java.util.Collection;
import java.util.function.Consumer;

import mezz.jei.api.search.ISearchStorage;

/**
 * A search storage that ignores every put and answers every lookup with nothing.
 */
public final class DeferredSearchStorage<T> implements ISearchStorage<T> {

	/**
	 * A single instance serves every element type; the unchecked cast in get holds because nothing
	 * of type T is ever stored.
	 */
	private static final DeferredSearchStorage<Object> EMPTY = new DeferredSearchStorage<>();

	private DeferredSearchStorage() {
	}

	@SuppressWarnings("unchecked")
	public static <T> ISearchStorage<T> get() {
		return (ISearchStorage<T>) EMPTY;
	}

	public void getSearchResults(String token, Consumer<Collection<T>> resultsConsumer) {
	}

	public void getAllElements(Consumer<Collection<T>> resultsConsumer) {
	}

	@Override
	public void put(String displayName, T element) {
	}

	public boolean supportsDeletion() {
		return false;
	}

	public String statistics() {
		return "deferred";
	}
}
