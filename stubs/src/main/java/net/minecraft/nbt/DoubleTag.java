// Stand-in for Minecraft's DoubleTag: a double value.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private DoubleTag(double value) {
        super(value, 6);
    }

    public static DoubleTag valueOf(double value) {
        // Always a new tag, unlike Minecraft, which returns a shared ZERO for 0.
        return new DoubleTag(value);
    }
}
