/*
 * Class-transform step that dispatches on the class being loaded to one of three bytecode
 * rewrites, each logging info on success or a warning when the expected shape is absent. For
 * Apotheosis' adventure events it prepends an early-return guard to enchLevels; for the Arcane
 * Anvil JEI recipe it swaps scroll-container and affinity calls in every method for
 * ArcaneRecipeTags; for the JEI plugin's item finder it swaps getAllItemStacks in the constructor
 * for IssItemScan.representative. Other classes pass through unchanged.
 */
package dev.renviria.compat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Patches Apotheosis' enchantment level event and Iron's Spells' Arcane Anvil
 * JEI recipe and item finder.
 */
public final class ArcaneRegistration {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ADVENTURE =
            "dev.shadowsoffire.apotheosis.adventure.AdventureEvents";
    private static final String ENCH_LEVELS =
            "(Ldev/shadowsoffire/placebo/events/GetEnchantmentLevelEvent;)V";

    private static final String ARCANE =
            "io.redspace.ironsspellbooks.jei.ArcaneAnvilJeiRecipe";
    private static final String FINDER =
            "io.redspace.ironsspellbooks.jei.JeiPlugin$ItemFinder";
    private static final String SCROLL_OWNER = "io/redspace/ironsspellbooks/api/spells/ISpellContainer";
    private static final String SCROLL_DESC =
            "(Lio/redspace/ironsspellbooks/api/spells/AbstractSpell;ILnet/minecraft/world/item/ItemStack;)"
                    + "Lio/redspace/ironsspellbooks/api/spells/ISpellContainer;";
    private static final String AFFINITY_OWNER = "io/redspace/ironsspellbooks/api/item/curios/AffinityData";
    private static final String AFFINITY_DESC =
            "(Lnet/minecraft/world/item/ItemStack;"
                    + "Lio/redspace/ironsspellbooks/api/item/curios/AffinityData;)V";

    private ArcaneRegistration() {}

    public static void prepare(ClassNode cn) {
        if (cn == null || cn.name == null) return;
        // Internal names use slashes; the constants are dotted.
        String klass = cn.name.replace('/', '.');
        if (ADVENTURE.equals(klass)) {
            skipPlainAffixes(cn);
        } else if (ARCANE.equals(klass)) {
            reuseRecipeTags(cn);
        } else if (FINDER.equals(klass)) {
            classifyItemsOnce(cn);
        }
    }

    /**
     * Return early from enchLevels when AffixLevelSkip.plain says the event's
     * stack has nothing to check.
     */
    private static void skipPlainAffixes(ClassNode cn) {
        // Matched on exact name and descriptor; any other signature leaves the class untouched.
        MethodNode m = find(cn, "enchLevels", ENCH_LEVELS);
        if (m == null || m.instructions == null) {
            LOGGER.warn("JEI Async: affix level check left unchanged; enchLevels changed shape");
            return;
        }
        LabelNode skip = new LabelNode();
        InsnList guard = new InsnList();
        // Slot 1 holds the event only if enchLevels is an instance method, with this in slot 0.
        guard.add(new VarInsnNode(Opcodes.ALOAD, 1));
        guard.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "dev/shadowsoffire/placebo/events/GetEnchantmentLevelEvent", "getStack",
                "()Lnet/minecraft/world/item/ItemStack;", false));
        guard.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "dev/renviria/AffixLevelSkip", "plain", "(Lnet/minecraft/world/item/ItemStack;)Z", false));
        // plain returning false (0) jumps past the RETURN into the original body; true returns at
        // once.
        guard.add(new JumpInsnNode(Opcodes.IFEQ, skip));
        guard.add(new InsnNode(Opcodes.RETURN));
        guard.add(skip);
        // The jump target needs a stack map frame; F_SAME states the entry locals and an empty
        // stack, which hold at the very start of the method.
        guard.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        // insert with no anchor puts the guard before the first instruction.
        m.instructions.insert(guard);
        // Never lowers a larger existing limit.
        m.maxStack = Math.max(m.maxStack, 2);
        LOGGER.info("JEI Async: enchantment levels skip items that have no affix data");
    }

    /**
     * Route the recipe's scroll-container creation and affinity writes through
     * ArcaneRecipeTags.
     */
    private static void reuseRecipeTags(ClassNode cn) {
        int scroll = 0;
        int affinity = 0;
        for (MethodNode m : cn.methods) {
            if (m.instructions == null) continue;
            for (AbstractInsnNode n : m.instructions.toArray()) {
                if (!(n instanceof MethodInsnNode call)) continue;
                if ("createScrollContainer".equals(call.name)
                        && SCROLL_OWNER.equals(call.owner) && SCROLL_DESC.equals(call.desc)) {
                    // set swaps the node in place, so the arguments already pushed feed the new
                    // call; applyScroll must take the same three in the same order.
                    m.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "dev/renviria/ArcaneRecipeTags", "applyScroll",
                            "(Ljava/lang/Object;ILnet/minecraft/world/item/ItemStack;)Ljava/lang/Object;", false));
                    scroll++;
                } else if ("set".equals(call.name)
                        && AFFINITY_OWNER.equals(call.owner) && AFFINITY_DESC.equals(call.desc)) {
                    // Same in-place swap: the ItemStack and AffinityData already on the stack
                    // become applyAffinity's arguments.
                    m.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "dev/renviria/ArcaneRecipeTags", "applyAffinity",
                            "(Lnet/minecraft/world/item/ItemStack;Ljava/lang/Object;)V", false));
                    affinity++;
                }
            }
        }
        // Both kinds must appear at least once, counted over all methods; swaps already made are
        // kept even when this warns.
        if (scroll == 0 || affinity == 0) {
            LOGGER.warn("JEI Async: arcane anvil tag reuse found {} scroll calls and {} affinity calls",
                    scroll, affinity);
            return;
        }
        LOGGER.info("JEI Async: arcane anvil reuses stored spell tags");
    }

    /**
     * In the finder's constructor, replace getAllItemStacks with
     * IssItemScan.representative.
     */
    private static void classifyItemsOnce(ClassNode cn) {
        for (MethodNode m : cn.methods) {
            // Only the constructor taking an IIngredientManager is rewritten.
            if (!"<init>".equals(m.name)
                    || !"(Lmezz/jei/api/runtime/IIngredientManager;)V".equals(m.desc)
                    || m.instructions == null) {
                continue;
            }
            int hits = 0;
            for (AbstractInsnNode n : m.instructions.toArray()) {
                // Matched by name and descriptor only, with any owner and opcode; the receiver the
                // instance call would have consumed stays on the stack and becomes
                // representative's single Object argument.
                if (n instanceof MethodInsnNode call
                        && "getAllItemStacks".equals(call.name)
                        && "()Ljava/util/Collection;".equals(call.desc)) {
                    m.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "dev/renviria/IssItemScan", "representative",
                            "(Ljava/lang/Object;)Ljava/util/Collection;", false));
                    hits++;
                }
            }
            // Either way the method returns after the first matching constructor; the last warning
            // is reached only when none matches.
            if (hits == 0) {
                LOGGER.warn("JEI Async: item classify skipped; getAllItemStacks was not in the finder");
                return;
            }
            LOGGER.info("JEI Async: arcane anvil classifies each item once");
            return;
        }
        LOGGER.warn("JEI Async: item classify skipped; the Iron's Spells finder changed shape");
    }

    private static MethodNode find(ClassNode cn, String name, String desc) {
        for (MethodNode m : cn.methods) {
            if (name.equals(m.name) && desc.equals(m.desc)) return m;
        }
        return null;
    }
}
