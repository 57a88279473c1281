// Stand-in for Minecraft's NumericTag: an immutable boxed number with its NBT type id.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final Number value;
    private final byte id;

    protected NumericTag(Number value, int id) {
        this.value = value;
        this.id = (byte) id;
    }

    public Number getAsNumber() {
        return value;
    }

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag that && that.id == id && that.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + id;
    }

    @Override
    public String toString() {
        // Prints the bare number, such as 1 for a byte. Minecraft's numeric tags print SNBT
        // instead, such as 1b.
        return value.toString();
    }
}
