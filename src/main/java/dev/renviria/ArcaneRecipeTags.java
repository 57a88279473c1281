/*
 * Skips repeat calls into two optional Iron's Spellbooks methods by caching the NBT those calls
 * leave on a stack. On a miss, applyScroll and applyAffinity call the real method and then store a
 * snapshot of the tag under SPELL_KEY or AFFINITY_KEY in SPELLS or AFFINITY. On a hit, they write
 * a copy of that snapshot instead of calling out. The method handles are looked up once, at class
 * load, and stay null when a class or method is not found; every call then goes to invoke helpers
 * that do nothing. Both maps are shared across threads and emptied only by clear.
 */
package dev.renviria;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;

/**
 * Reuses the NBT that Iron's Spellbooks writes for arcane anvil recipes.
 *
 * <p>The spell container tag is cached per spell and level, and the affinity
 * tag per spell; later calls copy the cached tag onto the stack instead of
 * invoking Iron's Spellbooks again.
 */
public final class ArcaneRecipeTags {
    private static final String SPELL_KEY = "irons_spellbooks:spell_container";
    private static final String AFFINITY_KEY = "irons_spellbooks:affinity_data";

    /**
     * Keys compare spell objects by reference, so two distinct spell instances get separate
     * entries even if they are equal.
     */
    private static final ConcurrentHashMap<SpellLevel, Tag> SPELLS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Identity, Tag> AFFINITY = new ConcurrentHashMap<>();

    /** Null when Iron's Spellbooks or the looked-up method is absent. */
    private static final MethodHandle CREATE_SCROLL = findCreateScroll();
    private static final MethodHandle SET_AFFINITY = findSetAffinity();
    private static final MethodHandle AFFINITY_SPELL = findAffinitySpell();

    /**
     * Checked and set on cache hits to hold back repeats of the info line; clear does not reset
     * it.
     */
    private static volatile boolean marked;

    private ArcaneRecipeTags() {
    }

    /**
     * Writes the scroll's spell container tag to {@code stack}. A cache hit
     * copies the tag and returns null; otherwise the result of
     * {@code createScrollContainer} is returned.
     */
    public static Object applyScroll(Object spell, int level, ItemStack stack) {
        // With no handle, invokeScroll returns null and does nothing. A null spell or stack is
        // still passed to the real method when that method exists.
        if (spell == null || stack == null || CREATE_SCROLL == null) {
            return invokeScroll(spell, level, stack);
        }
        SpellLevel id = new SpellLevel(spell, level);
        Tag tag = SPELLS.get(id);
        if (tag != null) {
            mark();
            write(stack, SPELL_KEY, tag);
            // A hit returns null instead of the container the real method would return, so callers
            // must accept null here.
            return null;
        }
        Object result = invokeScroll(spell, level, stack);
        // When several threads miss at once, each calls the real method, and putIfAbsent keeps
        // whichever snapshot arrives first.
        remember(stack, SPELL_KEY, id);
        return result;
    }

    public static void applyAffinity(ItemStack stack, Object data) {
        if (stack == null || data == null || SET_AFFINITY == null) {
            invokeAffinity(stack, data);
            return;
        }
        // affinitySpell turns any failure of getSpell into null, which sends this call down the
        // uncached path.
        Object spell = affinitySpell(data);
        if (spell == null) {
            // Nothing to key on, so nothing is worth caching.
            invokeAffinity(stack, data);
            return;
        }
        Identity id = new Identity(spell);
        Tag tag = AFFINITY.get(id);
        if (tag != null) {
            mark();
            write(stack, AFFINITY_KEY, tag);
            return;
        }
        invokeAffinity(stack, data);
        CompoundTag tags = stack.m_41783_();
        if (tags == null) {
            return;
        }
        Tag written = tags.m_128423_(AFFINITY_KEY);
        if (written != null) {
            // A copy is stored, so later edits to this stack's tag do not reach the cached value.
            AFFINITY.putIfAbsent(id, written.m_6426_());
        }
    }

    public static void clear() {
        SPELLS.clear();
        AFFINITY.clear();
    }

    /**
     * Reads the stack's tag after the real call. If that call wrote nothing under key, nothing is
     * cached and the next call misses again.
     */
    private static void remember(ItemStack stack, String key, SpellLevel id) {
        CompoundTag tags = stack.m_41783_();
        if (tags == null) {
            return;
        }
        Tag tag = tags.m_128423_(key);
        if (tag != null) {
            SPELLS.putIfAbsent(id, tag.m_6426_());
        }
    }

    /**
     * Each write puts its own m_6426_ copy, so no two stacks share the cached Tag instance.
     */
    private static void write(ItemStack stack, String key, Tag tag) {
        // CompoundTag#put replaces any old value.
        stack.m_41784_().m_128365_(key, tag.m_6426_());
    }

    private static Object invokeScroll(Object spell, int level, ItemStack stack) {
        if (CREATE_SCROLL == null) {
            return null;
        }
        try {
            return CREATE_SCROLL.invoke(spell, level, stack);
        } catch (Throwable cause) {
            // Any Throwable from the target, Errors included, is rethrown wrapped in an
            // IllegalStateException whose message names the method.
            throw new IllegalStateException("createScrollContainer", cause);
        }
    }

    private static void invokeAffinity(ItemStack stack, Object data) {
        if (SET_AFFINITY == null) {
            return;
        }
        try {
            SET_AFFINITY.invoke(stack, data);
        } catch (Throwable cause) {
            throw new IllegalStateException("AffinityData.set", cause);
        }
    }

    private static Object affinitySpell(Object data) {
        if (AFFINITY_SPELL == null) {
            return null;
        }
        try {
            return AFFINITY_SPELL.invoke(data);
        } catch (Throwable cause) {
            return null;
        }
    }

    private static void mark() {
        if (marked) {
            return;
        }
        marked = true;
        LogManager.getLogger(ArcaneRecipeTags.class).info(
                "JEI Async: arcane anvil reuses the spell tag for each spell and level");
    }

    private static final class SpellLevel {
        private final Object spell;
        private final int level;

        private SpellLevel(Object spell, int level) {
            this.spell = spell;
            this.level = level;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof SpellLevel that
                    && spell == that.spell
                    && level == that.level;
        }

        @Override
        public int hashCode() {
            // identityHashCode matches the reference equality in equals; for one spell, levels 1
            // and 2 give hashes that differ by one.
            return System.identityHashCode(spell) * 31 + level;
        }
    }

    private static final class Identity {
        private final Object spell;

        private Identity(Object spell) {
            this.spell = spell;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Identity that && spell == that.spell;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(spell);
        }
    }

    /**
     * Only ReflectiveOperationException is caught and turned into null. Any other failure during
     * lookup escapes and makes class initialization fail.
     */
    private static MethodHandle findCreateScroll() {
        try {
            Class<?> spell = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            Class<?> api = Class.forName("io.redspace.ironsspellbooks.api.spells.ISpellContainer");
            Method method = api.getMethod(
                    "createScrollContainer", spell, int.class, ItemStack.class);
            return MethodHandles.publicLookup().unreflect(method);
        } catch (ReflectiveOperationException absent) {
            return null;
        }
    }

    private static MethodHandle findSetAffinity() {
        try {
            Class<?> data = Class.forName("io.redspace.ironsspellbooks.api.item.curios.AffinityData");
            Method method = data.getMethod("set", ItemStack.class, data);
            return MethodHandles.publicLookup().unreflect(method);
        } catch (ReflectiveOperationException absent) {
            return null;
        }
    }

    private static MethodHandle findAffinitySpell() {
        try {
            Class<?> data = Class.forName("io.redspace.ironsspellbooks.api.item.curios.AffinityData");
            Method method = data.getMethod("getSpell");
            return MethodHandles.publicLookup().unreflect(method);
        } catch (ReflectiveOperationException absent) {
            return null;
        }
    }
}
