// Stand-in for Minecraft's ResourceManager: the game's resources (none are read here).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
