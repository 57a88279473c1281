// Stand-in for Minecraft's CompoundTag: a string-keyed map of tags with typed readers and writers.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> f_128329_;

    protected CompoundTag(Map<String, Tag> entries) {
        this.f_128329_ = entries;
    }

    public CompoundTag() {
        this(new HashMap<>());
    }

    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new HashMap<>();
        for (Map.Entry<String, Tag> entry : f_128329_.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().m_6426_());
        }
        return new CompoundTag(copy);
    }

    @Override
    public byte getId() {
        return 10;
    }

    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) {
            throw new NullPointerException("Invalid null NBT value with key " + key);
        }
        return f_128329_.put(key, tag);
    }

    public void putByte(String key, byte value) {
        f_128329_.put(key, ByteTag.valueOf(value));
    }

    public void putShort(String key, short value) {
        f_128329_.put(key, ShortTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        f_128329_.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        f_128329_.put(key, LongTag.valueOf(value));
    }

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        f_128329_.put(key, new ArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public void putFloat(String key, float value) {
        f_128329_.put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        f_128329_.put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        f_128329_.put(key, StringTag.valueOf(value));
    }

    public void putByteArray(String key, byte[] value) {
        f_128329_.put(key, new ArrayTag(value));
    }

    public void putByteArray(String key, List<Byte> value) {
        byte[] data = new byte[value.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = value.get(i);
        }
        f_128329_.put(key, new ArrayTag(data));
    }

    public void putIntArray(String key, int[] value) {
        f_128329_.put(key, new ArrayTag(value));
    }

    public void putIntArray(String key, List<Integer> value) {
        f_128329_.put(key, new ArrayTag(value.stream().mapToInt(Integer::intValue).toArray()));
    }

    public void putLongArray(String key, long[] value) {
        f_128329_.put(key, new ArrayTag(value));
    }

    public void putLongArray(String key, List<Long> value) {
        f_128329_.put(key, new ArrayTag(value.stream().mapToLong(Long::longValue).toArray()));
    }

    public void putBoolean(String key, boolean value) {
        f_128329_.put(key, ByteTag.valueOf((byte) (value ? 1 : 0)));
    }

    public Tag m_128423_(String key) {
        return f_128329_.get(key);
    }

    private Number number(String key) {
        return f_128329_.get(key) instanceof NumericTag tag ? tag.getAsNumber() : 0;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public short getShort(String key) {
        return number(key).shortValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return f_128329_.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public CompoundTag getCompound(String key) {
        return f_128329_.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (f_128329_.get(key) instanceof ListTag list && (list.isEmpty() || list.get(0).getId() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.f_128329_.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag nested && f_128329_.get(entry.getKey()) instanceof CompoundTag own) {
                own.merge(nested);
            } else {
                m_128365_(entry.getKey(), value.m_6426_());
            }
        }
        return this;
    }

    public void remove(String key) {
        f_128329_.remove(key);
    }

    public boolean m_128441_(String key) {
        return f_128329_.containsKey(key);
    }

    public Set<String> m_128431_() {
        return f_128329_.keySet();
    }

    public int m_128440_() {
        return f_128329_.size();
    }

    public boolean m_128456_() {
        return f_128329_.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag that && f_128329_.equals(that.f_128329_);
    }

    @Override
    public int hashCode() {
        return f_128329_.hashCode();
    }

    @Override
    public String toString() {
        // Uses Map.toString, joining keys and values with "="; Minecraft's CompoundTag prints
        // SNBT, joining them with ":".
        return f_128329_.toString();
    }
}
