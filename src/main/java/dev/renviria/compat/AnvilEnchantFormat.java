/*
 * Class-transform step that, for the anvil enchant handler only, replaces each ItemStack
 * display-name call directly followed by Component.getString with one static call to
 * AnvilEnchantNames.display. The pair turns an ItemStack on the stack into a String, and so does
 * the replacement, so the surrounding bytecode needs no change. Exactly two replacements are
 * expected; any other count logs a warning, but the replacements already made stay in place.
 */
package dev.renviria.compat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Rewrites the anvil enchant handler so that each
 * {@code ItemStack.getDisplayName().getString()} goes through
 * {@code AnvilEnchantNames.display} instead.
 */
public final class AnvilEnchantFormat {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String HANDLER = "t.tinkerswithenchants.events.AnvilEnchantHandler";
    private static final String STACK = "net/minecraft/world/item/ItemStack";
    private static final String DISPLAY_NAME_DESC = "()Lnet/minecraft/network/chat/Component;";
    private static final String COMPONENT = "net/minecraft/network/chat/Component";

    private AnvilEnchantFormat() {}

    /** Replace each display-name call followed by getString with one static call; two are expected. */
    public static void prepare(ClassNode cn) {
        if (cn == null || cn.name == null) return;
        // cn.name uses slashes; converting it matches the dotted HANDLER constant.
        if (!HANDLER.equals(cn.name.replace('/', '.'))) return;
        int patched = 0;
        for (MethodNode m : cn.methods) {
            if (m.instructions == null) continue;
            // toArray takes a snapshot, so setting and removing nodes does not disturb the loop; a
            // removed getString still comes up later and fails the display-name test.
            for (AbstractInsnNode n : m.instructions.toArray()) {
                if (!(n instanceof MethodInsnNode call) || !isDisplayName(call)) continue;
                AbstractInsnNode next = nextReal(call);
                if (!(next instanceof MethodInsnNode get) || !isGetString(get)) continue;
                // displayName().getString() must become our String method.
                m.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "dev/renviria/AnvilEnchantNames", "display",
                        "(Lnet/minecraft/world/item/ItemStack;)Ljava/lang/String;", false));
                m.instructions.remove(get);
                patched++;
            }
        }
        // Counted across all methods of the class.
        if (patched != 2) {
            LOGGER.warn("JEI Async: anvil enchant name skip found {} display-name calls", patched);
            return;
        }
        LOGGER.info("JEI Async: anvil recipe registration skips tool names on enchant debug lines");
    }

    private static boolean isDisplayName(MethodInsnNode call) {
        if (call.getOpcode() != Opcodes.INVOKEVIRTUAL) return false;
        if (!STACK.equals(call.owner) || !DISPLAY_NAME_DESC.equals(call.desc)) return false;
        // The method may be named in its SRG form here.
        return "m_41611_".equals(call.name) || "getDisplayName".equals(call.name);
    }

    private static boolean isGetString(MethodInsnNode call) {
        return call.getOpcode() == Opcodes.INVOKEINTERFACE
                && COMPONENT.equals(call.owner)
                && "getString".equals(call.name)
                && "()Ljava/lang/String;".equals(call.desc);
    }

    private static AbstractInsnNode nextReal(AbstractInsnNode n) {
        for (n = n.getNext(); n != null; n = n.getNext()) {
            // Labels, line numbers and frames have opcode -1 and are skipped; reaching the end
            // returns null, which fails the caller's instanceof test.
            if (n.getOpcode() >= 0) return n;
        }
        return null;
    }
}
