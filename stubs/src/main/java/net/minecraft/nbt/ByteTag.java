// Stand-in for Minecraft's ByteTag: a byte value.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private ByteTag(byte value) {
        super(value, 1);
    }

    public static ByteTag valueOf(byte value) {
        // Always a new tag, unlike Minecraft, which hands out a cached tag per byte.
        return new ByteTag(value);
    }
}
