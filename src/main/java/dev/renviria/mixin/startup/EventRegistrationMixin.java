/*
 * Postpones JEI's GUI event registration when it is called off the client thread or while JEI is
 * loading, queuing a task that registers later and feeds any open screen to the new handlers.
 */
package dev.renviria.mixin.startup;

import dev.renviria.JeiLoadProgress;

import mezz.jei.forge.events.RuntimeEventSubscriptions;
import mezz.jei.forge.startup.EventRegistration;
import mezz.jei.gui.startup.JeiEventHandlers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EventRegistration.class, remap = false)
public abstract class EventRegistrationMixin {
  @Inject(method = "registerEvents", at = @At("HEAD"), cancellable = true, remap = false)
  private static void renviria$defer(
      RuntimeEventSubscriptions subscriptions,
      JeiEventHandlers handlers,
      CallbackInfo ci) {
    // Off the client thread or while JEI is loading, defer the registration.
    if (!Minecraft.m_91087_().m_18695_() || JeiLoadProgress.isLoading()) {
      ci.cancel();
      // The task calls registerEvents again, so this inject runs once more: it registers only if
      // the task runs on the client thread after loading ends, and otherwise defers again.
      JeiLoadProgress.deferGuiRegistration(
          () -> {
            // Register the listeners, then let them adopt the screen that is already open.
            EventRegistration.registerEvents(subscriptions, handlers);
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen != null) {
              handlers.guiEventHandler().onGuiInit(screen);
              handlers.clientInputHandler().onGuiChanged();
            }
          });
    }
  }
}
