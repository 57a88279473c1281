// Stand-in for Minecraft's ReloadableResourceManager: the client's resource manager.
package net.minecraft.server.packs.resources;

public class ReloadableResourceManager implements ResourceManager {
}
