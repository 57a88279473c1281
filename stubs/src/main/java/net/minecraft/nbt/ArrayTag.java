// Stand-in for Minecraft's ByteArrayTag, IntArrayTag and LongArrayTag: an array value under its tag id.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public class ArrayTag implements Tag {
    private final byte id;
    private final Object data;

    private ArrayTag(byte id, Object data) {
        this.id = id;
        this.data = data;
    }

    public ArrayTag(byte[] data) {
        this((byte) 7, data);
    }

    public ArrayTag(int[] data) {
        this((byte) 11, data);
    }

    public ArrayTag(long[] data) {
        this((byte) 12, data);
    }

    @Override
    public ArrayTag m_6426_() {
        return new ArrayTag(id, data instanceof byte[] bytes ? bytes.clone()
                : data instanceof int[] ints ? ints.clone() : ((long[]) data).clone());
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArrayTag that && Objects.deepEquals(that.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {data});
    }

    @Override
    public String toString() {
        // Prints the data as a Java array, for example [[1, 2]]. Minecraft's array tags print SNBT
        // instead, such as [B;1B,2B].
        return Arrays.deepToString(new Object[] {data});
    }
}
