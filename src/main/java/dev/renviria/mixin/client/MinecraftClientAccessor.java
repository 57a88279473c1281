/*
 * Mixin accessor view of Minecraft: a Minecraft instance cast to this interface exposes its client
 * fields through getters. Only level and player also get setters, so those two are the fields a
 * caller can replace.
 */
package dev.renviria.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Direct access to the {@code Minecraft} fields the worker reads and swaps.
 */
@Mixin(Minecraft.class)
public interface MinecraftClientAccessor {
    @Accessor("level") ClientLevel renviRiaLevel();
    /**
     * Writes the level field directly, without going through any Minecraft method.
     */
    @Accessor("level") void renviRiaSetLevel(ClientLevel level);
    @Accessor("player") LocalPlayer renviRiaPlayer();
    /**
     * Paired with renviRiaSetLevel as the only other writable field.
     */
    @Accessor("player") void renviRiaSetPlayer(LocalPlayer player);
    /**
     * Read-only; there is no setter for the game thread.
     */
    @Accessor("gameThread") Thread renviRiaGameThread();
    @Accessor("resourceManager") ReloadableResourceManager renviRiaResourceManager();
    @Accessor("languageManager") LanguageManager renviRiaLanguageManager();
    @Accessor("itemColors") ItemColors renviRiaItemColors();
    @Accessor("blockColors") BlockColors renviRiaBlockColors();
    @Accessor("modelManager") ModelManager renviRiaModelManager();
    @Accessor("textureManager") TextureManager renviRiaTextureManager();
}
