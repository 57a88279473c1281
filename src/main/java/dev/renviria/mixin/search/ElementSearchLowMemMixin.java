/*
 * Patches a JEI search list so that several threads can use it. Every write to elementInfoList
 * runs while holding that list's monitor. Every read first copies the list under the same monitor
 * and then iterates the copy without the lock. This means a search, an add and a rebuild can
 * overlap without a reader seeing the list half-changed. The lookup by ingredient narrows
 * candidates by lowercase display name, then confirms a match by comparing ingredient type and
 * unique id.
 */
package dev.renviria.mixin.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.gui.ingredients.DisplayNameUtil;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearchIndex;
import mezz.jei.gui.search.ElementSearchLowMem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Makes {@code ElementSearchLowMem} safe for concurrent use: all
 * writes to {@code elementInfoList} happen under its lock, and all
 * reads iterate over a snapshot copied under that lock.
 */
@Mixin(value = ElementSearchLowMem.class, remap = false)
public abstract class ElementSearchLowMemMixin {

    /**
     * This is the target class's own list, and its monitor is the one lock shared by every method
     * below.
     */
    @Shadow
    private List<IListElementInfo<?>> elementInfoList;

    @Shadow
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> noPrefix;

    /**
     * Mixin routes calls to the target class's static matches, so this body never runs.
     */
    @Shadow
    private static boolean matches(
            final String word,
            final PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            final IListElementInfo<?> info
    ) {
        throw new AssertionError();
    }

    /**
     * Copies the element list under its lock so callers can iterate
     * without racing concurrent writers.
     */
    private List<IListElementInfo<?>> renviRiaSnapshot() {
        // Writers lock this same list, so the copy always reflects a complete add or rebuild.
        synchronized (elementInfoList) {
            return new ArrayList<>(elementInfoList);
        }
    }

    /**
     * Scans a snapshot of the element list and collects every element
     * matching the token under its prefix.
     */
    @Overwrite
    public Set<IListElement<?>> getSearchResults(final ElementPrefixParser.TokenInfo searchTokenInfo) {
        final String word = searchTokenInfo.token();
        // An empty token matches nothing, and the list is not scanned at all.
        if (word.isEmpty()) {
            return Set.of();
        }
        final PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = searchTokenInfo.prefixInfo();
        final List<IListElement<?>> results = new ArrayList<>();
        // The loop runs over the copy without the lock, so a slow match does not block writers.
        for (final IListElementInfo<?> info : renviRiaSnapshot()) {
            if (matches(word, prefixInfo, info)) {
                results.add(info.getElement());
            }
        }
        // The result is unmodifiable, and an element reached through several infos appears once.
        return Set.copyOf(results);
    }

    /**
     * Appends `info` to the live element list under its lock.
     */
    @Overwrite
    public <V> void add(final IListElementInfo<V> info, final IIngredientManager ingredientManager) {
        // Holding the lock keeps this add from interleaving with a copy being taken or a rebuild.
        synchronized (elementInfoList) {
            elementInfoList.add(info);
        }
    }

    /**
     * Replaces the backing list when the unprefixed index is rebuilt.
     */
    @Overwrite
    public void rebuildSearchIndexes(
            final Set<ElementSearchIndex> searchIndexes,
            final Collection<IListElementInfo<?>> elementInfos
    ) {
        // A rebuild of any other index set leaves the list untouched.
        if (searchIndexes.contains(ElementSearchIndex.UNPREFIXED)) {
            synchronized (elementInfoList) {
                // Clearing and refilling happen under one lock hold, so a reader sees either the
                // old contents or the new ones, never an empty list in between.
                elementInfoList.clear();
                elementInfoList.addAll(elementInfos);
            }
        }
    }

    /**
     * Returns a fresh list of all elements taken from a snapshot.
     */
    @Overwrite
    public List<IListElement<?>> getAllIngredients() {
        // Callers get a new list each time, so changing it does not affect the search list.
        final List<IListElement<?>> result = new ArrayList<>();
        for (final IListElementInfo<?> info : renviRiaSnapshot()) {
            result.add(info.getElement());
        }
        return result;
    }

    /**
     * Finds candidates by display name, then confirms a match by
     * ingredient type and unique id.
     */
    @Overwrite
    public <V> Optional<IListElement<V>> findElement(
            final ITypedIngredient<V> typedIngredient,
            final IIngredientHelper<V> ingredientHelper
    ) {
        final V ingredient = typedIngredient.getIngredient();
        final IIngredientType<V> ingredientType = typedIngredient.getType();
        // One function computes the unique id for both the query and each candidate, so both ids
        // come from the same helper and context.
        final Function<ITypedIngredient<V>, Object> getUid =
                i -> ingredientHelper.getUniqueId(i.getIngredient(), UidContext.Ingredient);
        final Object ingredientUid = getUid.apply(typedIngredient);
        final String displayName = DisplayNameUtil.getLowercaseDisplayNameForSearch(ingredient, ingredientHelper);
        // Pairing the name with noPrefix makes the scan use the unprefixed matching rule.
        final ElementPrefixParser.TokenInfo tokenInfo = new ElementPrefixParser.TokenInfo(displayName, noPrefix);
        final PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = tokenInfo.prefixInfo();

        for (final IListElementInfo<?> info : renviRiaSnapshot()) {
            if (matches(displayName, prefixInfo, info)) {
                final IListElement<?> element = info.getElement();
                // Several elements may share a display name, so scanning continues until one
                // passes the type and id check. The first one in list order wins.
                final IListElement<V> match = renviRiaCheckForMatch(element, ingredientType, ingredientUid, getUid);
                if (match != null) {
                    return Optional.of(match);
                }
            }
        }
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    private <V> IListElement<V> renviRiaCheckForMatch(
            final IListElement<?> element,
            final IIngredientType<V> ingredientType,
            final Object ingredientUid,
            final Function<ITypedIngredient<V>, Object> getUid
    ) {
        // Erasure lets this cast succeed for any element, and the type check below decides whether
        // the element really holds V.
        final IListElement<V> e = (IListElement<V>) element;
        final ITypedIngredient<V> typed = e.getTypedIngredient();
        // Types are compared by reference, so an element whose type object is a different instance
        // is rejected.
        if (typed.getType() != ingredientType) {
            return null;
        }
        final Object elementUid = getUid.apply(typed);
        // A null return sends the caller's loop on to the next candidate.
        return ingredientUid.equals(elementUid) ? e : null;
    }
}
