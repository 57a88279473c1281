// Stand-in for Minecraft's LevelReader: a readable view of a level (only its type is used).
package net.minecraft.world.level;

public interface LevelReader {
}
