// Stand-in for Minecraft's IntTag: a int value.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private IntTag(int value) {
        super(value, 3);
    }

    public static IntTag valueOf(int value) {
        // Always a new tag, unlike Minecraft, which caches values -128 to 1024.
        return new IntTag(value);
    }
}
