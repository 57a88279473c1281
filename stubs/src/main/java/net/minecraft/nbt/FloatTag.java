// Stand-in for Minecraft's FloatTag: a float value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private FloatTag(float value) {
        super(value, 5);
    }

    public static FloatTag valueOf(float value) {
        // Always a new tag, unlike Minecraft, which returns a shared ZERO for 0.
        return new FloatTag(value);
    }
}
