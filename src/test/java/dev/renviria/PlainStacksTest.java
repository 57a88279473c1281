/*
 * Checks the mod's lighter item-stack copies and compound tags in a running game. One test copies
 * a damageable, tagged sword and checks what the copy's constructor asked, which tag, capability
 * and m_41754_ data the copy carries, and how a stack built between PlainStacks.enter and exit
 * differs. The other reads CompoundTag's map field by reflection to confirm that empty tags share
 * one map, that every kind of write gives a tag its own map, and that removing the last key
 * returns the tag to the shared one.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renviria.mixin.nbt.CapabilityProviderAccess;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Lighter NBT and item copies. */
@ExtendWith(InGame.class)
class PlainStacksTest {

    /** The stacks asked whether their item is damageable: the constructor asks before writing a damage value. */
    private static final List<ItemStack> ASKED = new ArrayList<>();

    /**
     * Durability 100 makes the item damageable. Each isDamageable call records the stack it was
     * asked about, which is how the test sees whether a constructor asked.
     */
    private static final Item SWORD = new Item(new Item.Properties().durability(100)) {
        @Override
        public boolean isDamageable(ItemStack stack) {
            ASKED.add(stack);
            return super.isDamageable(stack);
        }
    };

    @Test
    void copiesTaggedDamageableStacksWithoutTheThrowawayDamage() throws Exception {
        InGame.client();
        CompoundTag caps = new CompoundTag();
        caps.putInt("charge", 7);
        // caps goes in as the third constructor argument and is read back from the copy through
        // CapabilityProviderAccess.
        ItemStack tagged = new ItemStack(SWORD, 1, caps);
        tagged.m_41721_(30);
        tagged.m_41784_().putString("owner", "alex");
        tagged.m_41754_(5);
        // Cleared just before copying, so ASKED holds only calls made while the copy was built.
        ASKED.clear();
        ItemStack copy = tagged.m_41777_();
        assertFalse(ASKED.contains(copy), "the copy's constructor wrote a damage value");
        assertEquals(tagged.m_41783_(), copy.m_41783_());
        // Equal but not the same object, so the copy got its own tag rather than sharing the
        // source's.
        assertNotSame(tagged.m_41783_(), copy.m_41783_());
        assertEquals(caps, ((CapabilityProviderAccess) (Object) copy).renviria$serializeCaps());
        assertEquals(5, copy.m_41612_());

        // exit sits in finally so it runs even if the constructor throws.
        PlainStacks.enter();
        ItemStack plain;
        try {
            plain = new ItemStack(SWORD);
        } finally {
            PlainStacks.exit();
        }
        // A sword built inside enter and exit has no tag at all.
        assertNull(plain.m_41783_());
        assertTrue(InGame.logged("JEI Async: grindstone stacks are built without the throwaway damage compound"));
        // untagged and undamageable stacks copy as before
        assertEquals(Set.of("Damage"), plain.m_41777_().m_41783_().m_128431_());
        // A stack of three of an item with no durability: its tag must still come out equal but
        // not shared.
        ItemStack stone = new ItemStack(new Item(new Item.Properties()), 3);
        stone.m_41784_().putInt("x", 1);
        ItemStack stoneCopy = stone.m_41777_();
        assertEquals(stone.m_41783_(), stoneCopy.m_41783_());
        assertNotSame(stone.m_41783_(), stoneCopy.m_41783_());
    }

    @Test
    void emptyTagsShareOneMapUntilWrittenAndGetItBackWhenEmptied() throws Exception {
        InGame.client();
        // A new empty tag, an empty tag's m_6426_ result, and an empty tag after removing a key it
        // never had must all hold the same map.
        CompoundTag empty = new CompoundTag();
        Object shared = entries(empty);
        assertSame(shared, entries(new CompoundTag()));
        assertSame(shared, entries(empty.m_6426_()));
        empty.remove("k");
        assertSame(shared, entries(empty));
        assertTrue(InGame.logged("JEI Async: empty compound tags share one map, and those empty tags are left off recipe items"));

        CompoundTag source = new CompoundTag();
        source.putInt("k", 1);
        // One writer for each way of adding key k: m_128365_, merge, and every put method,
        // including the list overloads of the array puts.
        List<Consumer<CompoundTag>> writers = List.of(
                tag -> tag.m_128365_("k", StringTag.valueOf("v")), tag -> tag.merge(source),
                tag -> tag.putByte("k", (byte) 1), tag -> tag.putShort("k", (short) 1),
                tag -> tag.putInt("k", 1), tag -> tag.putLong("k", 1L), tag -> tag.putUUID("k", new UUID(1, 2)),
                tag -> tag.putFloat("k", 1f), tag -> tag.putDouble("k", 1d), tag -> tag.putString("k", "v"),
                tag -> tag.putBoolean("k", true), tag -> tag.putByteArray("k", new byte[1]),
                tag -> tag.putByteArray("k", List.of((byte) 1)), tag -> tag.putIntArray("k", new int[1]),
                tag -> tag.putIntArray("k", List.of(1)), tag -> tag.putLongArray("k", new long[1]),
                tag -> tag.putLongArray("k", List.of(1L)));
        // Each writer gets a fresh tag. After the write, the tag must own its map and m_128440_
        // must give 1; after removing k, it must hold the shared map again and m_128456_ must be
        // true.
        for (Consumer<CompoundTag> writer : writers) {
            CompoundTag tag = new CompoundTag();
            writer.accept(tag);
            assertNotSame(shared, entries(tag));
            assertEquals(1, tag.m_128440_());
            tag.remove("k");
            assertSame(shared, entries(tag));
            assertTrue(tag.m_128456_());
        }

        // A nested compound checks that m_6426_ on a non-empty tag gives equal contents, its own
        // map, and its own inner tag.
        CompoundTag inner = new CompoundTag();
        inner.putInt("n", 1);
        source.m_128365_("inner", inner);
        CompoundTag copy = source.m_6426_();
        assertEquals(source, copy);
        assertNotSame(entries(source), entries(copy));
        assertNotSame(inner, copy.getCompound("inner"));
    }

    /**
     * The map is read through f_128329_ so tests can compare map identity. A missing field throws
     * ReflectiveOperationException.
     */
    private static Object entries(CompoundTag tag) throws ReflectiveOperationException {
        Field field = CompoundTag.class.getDeclaredField("f_128329_");
        field.setAccessible(true);
        return field.get(tag);
    }
}
