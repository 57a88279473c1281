// Stand-in for Minecraft's LivingEntity: a living entity (only its type is used).
package net.minecraft.world.entity;

public abstract class LivingEntity {
}
