// Stand-in for Minecraft's StringTag: an immutable string value.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String value;

    /**
     * A null value is stored here; Minecraft's StringTag rejects it with NullPointerException.
     */
    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public String getAsString() {
        return value;
    }

    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringTag that && that.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return '"' + value + '"';
    }
}
