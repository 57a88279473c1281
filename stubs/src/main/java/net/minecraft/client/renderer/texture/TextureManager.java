// Stand-in for Minecraft's TextureManager: the texture manager (no textures are loaded).
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
