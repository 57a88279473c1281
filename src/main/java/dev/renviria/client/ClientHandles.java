/*
 * Immutable bundle of client handles: ClientStatePuller.pull fills every field from the running
 * client, and installFields later writes only the level and player back, skipping either one when
 * it is null. The six manager and colour fields carry no nullable annotation, unlike level and
 * player.
 */
package dev.renviria.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public final class ClientHandles {
    /**
     * Null when the client had no level at capture time; installFields then leaves the client's
     * level untouched.
     */
    @Nullable
    public final ClientLevel level;
    /**
     * May be null like level; a null player is likewise not written back.
     */
    @Nullable
    public final LocalPlayer player;
    public final ResourceManager resourceManager;
    public final LanguageManager languageManager;
    public final ItemColors itemColors;
    public final BlockColors blockColors;
    public final ModelManager modelManager;
    public final TextureManager textureManager;

    public ClientHandles(
            @Nullable ClientLevel level,
            @Nullable LocalPlayer player,
            ResourceManager resourceManager,
            LanguageManager languageManager,
            ItemColors itemColors,
            BlockColors blockColors,
            ModelManager modelManager,
            TextureManager textureManager) {
        this.level = level;
        this.player = player;
        this.resourceManager = resourceManager;
        this.languageManager = languageManager;
        this.itemColors = itemColors;
        this.blockColors = blockColors;
        this.modelManager = modelManager;
        this.textureManager = textureManager;
    }
}
