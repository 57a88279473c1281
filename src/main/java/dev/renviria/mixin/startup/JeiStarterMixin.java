package dev.renviria.mixin.startup;

import dev.renviria.ClientRecipes;
import dev.renviria.MixinApplied;

import java.util.Collection;

import mezz.jei.common.Internal;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.crafting.Recipe;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-join path: restores the synced client recipes and lets JEI use the recipes already in
 * the client recipe manager when {@code Internal.hasClientRecipes()} reports none.
 */
@Mixin(value = JeiStarter.class, remap = false)
public abstract class JeiStarterMixin {
  /**
   * Restores the synced recipes in the client recipe manager before {@code JeiStarter}
   * enumerates recipes, if they were replaced. No-op when intact.
   */
  @Inject(method = "start", at = @At("HEAD"), remap = false)
  private void renviria$restoreSyncedRecipes(CallbackInfo ci) {
    MixinApplied.mark("startup.JeiStarterMixin");
    // This runs at HEAD so the restore happens before start checks or reads any recipes.
    ClientRecipes.restoreIfDrifted();
  }

  @Redirect(
      method = "start",
      at =
          @At(
              value = "INVOKE",
              target = "Lmezz/jei/common/Internal;hasClientRecipes()Z"),
      remap = false)
  private boolean renviria$keepExistingRecipes() {
    // The original check decides first. The client manager is consulted only when it reports no
    // recipes.
    if (Internal.hasClientRecipes()) {
      return true;
    }
    Minecraft minecraft = Minecraft.m_91087_();
    ClientLevel level = minecraft.f_91073_;
    if (level == null) {
      // Without a world there is no recipe manager to fall back on.
      return false;
    }
    // This read only checks the contents and is not handed to a plugin.
    ClientRecipes.ignoreNextRecipeRead();
    // The ignore marker is ended in finally, so a failing read cannot leave later reads
    // unrecorded. While it is set, the recipe manager mixin does not record a served map, so this
    // check cannot make a later sync look stale.
    try {
      Collection<Recipe<?>> current = level.m_7465_().m_44051_();
      if (current.isEmpty()) {
        return false;
      }
      LogManager.getLogger().info("JEI Async: kept {} recipes already in the client manager",
          current.size());
      return true;
    } finally {
      ClientRecipes.endIgnoredRecipeRead();
    }
  }
}
