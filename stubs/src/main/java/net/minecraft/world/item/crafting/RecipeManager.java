// Stand-in for Minecraft's RecipeManager: the known recipes, filed by type and id, and by id alone.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;

public class RecipeManager {
    private Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> f_44007_ = Map.of();
    private Map<ResourceLocation, Recipe<?>> byName = Map.of();

    public <C extends Container, T extends Recipe<C>> List<T> getAllRecipesFor(RecipeType<T> type) {
        return new ArrayList<>(this.byType(type).values());
    }

    @SuppressWarnings("unchecked")
    private <C extends Container, T extends Recipe<C>> Map<ResourceLocation, T> byType(RecipeType<T> type) {
        return (Map<ResourceLocation, T>) (Map<ResourceLocation, ?>) f_44007_.getOrDefault(type, Map.of());
    }

    public Collection<Recipe<?>> m_44051_() {
        List<Recipe<?>> all = new ArrayList<>();
        for (Map<ResourceLocation, Recipe<?>> typed : f_44007_.values()) {
            all.addAll(typed.values());
        }
        return all;
    }

    public Optional<? extends Recipe<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Stream<ResourceLocation> getRecipeIds() {
        return byName.keySet().stream();
    }

    /** Replaces every recipe with the given ones; the maps are rebuilt, never edited in place. */
    public void m_44024_(Iterable<Recipe<?>> recipes) {
        Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> byType = new HashMap<>();
        for (Recipe<?> recipe : recipes) {
            Map<ResourceLocation, Recipe<?>> typed = byType.computeIfAbsent(recipe.getType(), t -> new LinkedHashMap<>());
            if (typed.putIfAbsent(recipe.m_6423_(), recipe) != null) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.m_6423_());
            }
        }
        Map<ResourceLocation, Recipe<?>> named = new LinkedHashMap<>();
        // An id used under two types keeps one recipe here; Minecraft's id map builder throws
        // IllegalArgumentException for the repeated key.
        byType.values().forEach(named::putAll);
        f_44007_ = byType;
        byName = named;
    }
}
