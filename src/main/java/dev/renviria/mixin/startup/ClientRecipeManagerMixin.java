package dev.renviria.mixin.startup;

import dev.renviria.ClientRecipeViews;
import dev.renviria.ClientRecipes;
import dev.renviria.JeiLoadProgress;
import dev.renviria.RenderThreadGuard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves stable copies of the client recipe maps while JEI is loading or a plugin reads them
 * from a worker, and records which map was handed out so a later replacement can be detected.
 */
@Mixin(RecipeManager.class)
public abstract class ClientRecipeManagerMixin implements ClientRecipeViews {

  @Shadow private Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> f_44007_;

  @Unique private Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> renviria$byType;
  @Unique private Map<RecipeType<?>, Object> renviria$byTypeSource;
  @Unique private Collection<Recipe<?>> renviria$all;
  @Unique private Object renviria$allSource;

  // The map a plugin has most recently been served. Being detached while it is set means a
  // replacement already arrived and the plugin read a list that no longer exists.
  @Unique private volatile Object renviria$servedMap;

  @Override
  public boolean renviria$servedStale() {
    Object served = renviria$servedMap;
    // Compares identities, not contents: the answer is stale only if a plugin was served a map and
    // the manager's field now holds a different map object.
    return served != null && served != f_44007_;
  }

  @Override
  public void renviria$clearServed() {
    renviria$servedMap = null;
  }

  @Inject(method = "byType", at = @At("RETURN"), cancellable = true)
  private void renviria$stableType(RecipeType<?> type,
      CallbackInfoReturnable<Map<ResourceLocation, Recipe<?>>> cir) {
    // Outside a load or worker scope the live map is returned unchanged, and the caches and served
    // marker are dropped so the next load copies fresh and starts with no old generation.
    if (!renviria$needed()) {
      synchronized (this) {
        renviria$byType = null;
        renviria$byTypeSource = null;
      }
      renviria$servedMap = null;
      return;
    }
    // The generation is read before copying. If a replacement lands during the copy, the marker
    // still names the older map, so servedStale reports it.
    Object generation = f_44007_;
    Map<ResourceLocation, Recipe<?>> live = cir.getReturnValue();
    cir.setReturnValue(renviria$copyType(type, live));
    renviria$noteServed(generation);
  }

  /**
   * This runs at HEAD, so setting a return value cancels the original getRecipes body while a copy
   * is needed.
   */
  @Inject(method = "getRecipes", at = @At("HEAD"), cancellable = true)
  private void renviria$stableRecipes(CallbackInfoReturnable<Collection<Recipe<?>>> cir) {
    if (!renviria$needed()) {
      synchronized (this) {
        renviria$all = null;
        renviria$allSource = null;
      }
      renviria$servedMap = null;
      return;
    }
    Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> source = f_44007_;
    synchronized (this) {
      // The cached list is reused only while the outer map is the same object. Changes made inside
      // that same map are not picked up.
      if (renviria$all == null || renviria$allSource != source) {
        renviria$all = renviria$copyAll(source);
        renviria$allSource = source;
      }
      renviria$noteServed(source);
      cir.setReturnValue(renviria$all);
    }
  }

  /**
   * Remembers which map the plugins are now reading, unless the current read is marked as
   * ignored because it only looks at the contents rather than handing them to a plugin.
   */
  @Unique
  private void renviria$noteServed(Object source) {
    if (source != null && !ClientRecipes.ignoringRecipeRead()) {
      renviria$servedMap = source;
    }
  }

  @Unique
  private boolean renviria$needed() {
    return JeiLoadProgress.isLoading() || RenderThreadGuard.isAsyncWorkerInPluginScope();
  }

  @Unique
  private Map<ResourceLocation, Recipe<?>> renviria$copyType(RecipeType<?> type,
      Map<ResourceLocation, Recipe<?>> live) {
    synchronized (this) {
      // Both caches are recreated together, because the not-needed branch of byType clears them
      // together.
      if (renviria$byType == null || renviria$byTypeSource == null) {
        renviria$byType = new HashMap<>();
        renviria$byTypeSource = new HashMap<>();
      }
      Map<ResourceLocation, Recipe<?>> cached = renviria$byType.get(type);
      // Reuse is keyed on the identity of the live inner map for this type, so a replaced inner
      // map always gets a fresh copy.
      if (cached != null && renviria$byTypeSource.get(type) == live) {
        return cached;
      }
      Map<ResourceLocation, Recipe<?>> copy = renviria$copyMap(live);
      renviria$byType.put(type, copy);
      renviria$byTypeSource.put(type, live);
      return copy;
    }
  }

  @Unique
  private static Map<ResourceLocation, Recipe<?>> renviria$copyMap(
      Map<ResourceLocation, Recipe<?>> live) {
    // A null or empty source gives an immutable empty map, never null.
    if (live == null || live.isEmpty()) {
      return Map.of();
    }
    // Try Map.copyOf a few times. If another thread keeps modifying the live map, fall back to
    // a manual walk so a partial set can still be served.
    for (int attempt = 0; attempt < 8; attempt++) {
      try {
        return Map.copyOf(live);
      } catch (ConcurrentModificationException | NullPointerException | IllegalArgumentException e) {
        // Retry.
      }
    }
    Map<ResourceLocation, Recipe<?>> copy = new HashMap<>();
    try {
      for (Map.Entry<ResourceLocation, Recipe<?>> entry : live.entrySet()) {
        // Null keys and values are skipped because the final Map.copyOf would reject them.
        if (entry.getKey() != null && entry.getValue() != null) {
          copy.put(entry.getKey(), entry.getValue());
        }
      }
    } catch (ConcurrentModificationException ignored) {
      // Use the entries collected before the source changed again.
    }
    return Map.copyOf(copy);
  }

  @Unique
  private static Collection<Recipe<?>> renviria$copyAll(
      Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> source) {
    if (source == null || source.isEmpty()) {
      return List.of();
    }
    // Each attempt rebuilds the list from scratch, so a failed walk leaves no partial entries
    // behind. After 8 failed attempts callers get an empty list, not a partial one.
    for (int attempt = 0; attempt < 8; attempt++) {
      try {
        List<Recipe<?>> copy = new ArrayList<>();
        for (Map<ResourceLocation, Recipe<?>> typed : source.values()) {
          for (Recipe<?> recipe : typed.values()) {
            if (recipe != null) {
              copy.add(recipe);
            }
          }
        }
        return List.copyOf(copy);
      } catch (ConcurrentModificationException ignored) {
        // Another thread changed the map or one of its nested maps. Retry from a fresh view.
      }
    }
    return List.of();
  }
}
