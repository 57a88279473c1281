// Stand-in for Minecraft's Tag: one NBT value that can copy itself.
package net.minecraft.nbt;

public interface Tag {
    Tag m_6426_();

    byte getId();
}
