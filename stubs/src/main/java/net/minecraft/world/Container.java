// Stand-in for Minecraft's Container: an inventory a recipe reads from (only its type is used).
package net.minecraft.world;

public interface Container {
}
