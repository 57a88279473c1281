// Stand-in for Minecraft's LongTag: a long value.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private LongTag(long value) {
        super(value, 4);
    }

    public static LongTag valueOf(long value) {
        // Always a new tag, unlike Minecraft, which caches values -128 to 1024.
        return new LongTag(value);
    }
}
