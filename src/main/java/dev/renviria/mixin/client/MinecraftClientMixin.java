/*
 * Intercepts seven Minecraft getters at their head. Each interceptor asks handles() for the
 * current worker snapshot. When a snapshot is in scope, it cancels the vanilla getter by setting
 * the snapshot's field as the return value. When none is in scope, it returns without touching the
 * callback, so the vanilla body runs. handles() also reports the mixin to MixinApplied on its
 * first call. The connection getter is the one case that is derived rather than copied: it reads
 * the connection field of the snapshot's player.
 */
package dev.renviria.mixin.client;

import dev.renviria.MixinApplied;
import dev.renviria.WorkerEnvironment;
import dev.renviria.client.ClientHandles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands JEI the registration thread's own resources, colors, models, textures
 * and connection instead of the game thread's, whenever the worker has
 * registration handles in scope.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftClientMixin {
    /**
     * Set by the first handles() call so that later calls skip MixinApplied.mark.
     */
    private static boolean marked;

    @Inject(method = "getResourceManager", at = @At("HEAD"), cancellable = true)
    private void renviria$resourceManager(CallbackInfoReturnable<ResourceManager> cir) {
        var h = handles();
        // setReturnValue cancels even when the field is null, so inside the scope the vanilla
        // manager is not returned.
        if (h != null) cir.setReturnValue(h.resourceManager);
    }

    @Inject(method = "getLanguageManager", at = @At("HEAD"), cancellable = true)
    private void renviria$languageManager(CallbackInfoReturnable<LanguageManager> cir) {
        var h = handles();
        if (h != null) cir.setReturnValue(h.languageManager);
    }

    @Inject(method = "getItemColors", at = @At("HEAD"), cancellable = true)
    private void renviria$itemColors(CallbackInfoReturnable<ItemColors> cir) {
        var h = handles();
        if (h != null) cir.setReturnValue(h.itemColors);
    }

    @Inject(method = "getBlockColors", at = @At("HEAD"), cancellable = true)
    private void renviria$blockColors(CallbackInfoReturnable<BlockColors> cir) {
        var h = handles();
        if (h != null) cir.setReturnValue(h.blockColors);
    }

    @Inject(method = "getModelManager", at = @At("HEAD"), cancellable = true)
    private void renviria$modelManager(CallbackInfoReturnable<ModelManager> cir) {
        var h = handles();
        if (h != null) cir.setReturnValue(h.modelManager);
    }

    @Inject(method = "getTextureManager", at = @At("HEAD"), cancellable = true)
    private void renviria$textureManager(CallbackInfoReturnable<TextureManager> cir) {
        var h = handles();
        if (h != null) cir.setReturnValue(h.textureManager);
    }

    /** The worker player's connection, or null when the worker holds no player. */
    @Inject(method = "getConnection", at = @At("HEAD"), cancellable = true)
    private void renviria$connection(CallbackInfoReturnable<ClientPacketListener> cir) {
        var h = handles();
        // Outside the scope, the vanilla connection lookup runs unchanged.
        if (h == null) return;
        LocalPlayer player = h.player;
        // A snapshot without a player yields null here instead of falling back to the game
        // thread's connection.
        cir.setReturnValue(player == null ? null : player.f_108617_);
    }

    private static ClientHandles handles() {
        if (!marked) {
            marked = true;
            MixinApplied.mark("client.MinecraftClientMixin");
        }
        // the worker snapshot, or null outside the registration scope
        return WorkerEnvironment.registrationHandles() instanceof ClientHandles h ? h : null;
    }
}
