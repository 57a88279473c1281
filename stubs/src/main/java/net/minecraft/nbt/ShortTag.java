// Stand-in for Minecraft's ShortTag: a short value.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private ShortTag(short value) {
        super(value, 2);
    }

    public static ShortTag valueOf(short value) {
        // Always new; Minecraft caches small values.
        return new ShortTag(value);
    }
}
