/*
 * Patches a parsed class node in place. prepare ignores every class but OWNER, runs bridge for the
 * setValue and setFocused pairs, and logs one line if either call added a method. bridge uses has
 * to test for an exact name-plus-descriptor match. Only when the plain name is absent and the
 * remapped name is present does it append a forwarder that loads this and the single argument and
 * calls the remapped method.
 */
package dev.renviria.compat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Keeps JEI's search editbox callable under the {@code ISearchField.setValue}/
 * {@code setFocused} names.
 *
 * <p>When the class only carries the remapped method and nothing of the
 * original name survived, a public forwarder under the original name is added
 * that calls the remapped method.
 */
public final class SearchFieldBridge {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String OWNER = "mezz/jei/gui/input/GuiTextFieldFilter";
    private static final String SET_VALUE = "(Ljava/lang/String;)V";
    private static final String SET_FOCUSED = "(Z)V";

    private SearchFieldBridge() {}

    public static void prepare(ClassNode node) {
        if (node == null || !OWNER.equals(node.name)) return;
        boolean added = false;
        // ALOAD because the argument is a String reference; the |= still runs the second bridge
        // whatever the first one returned.
        added |= bridge(node, "setValue", SET_VALUE, "m_94144_", Opcodes.ALOAD);
        // ILOAD because a boolean argument occupies an int local slot.
        added |= bridge(node, "setFocused", SET_FOCUSED, "m_93692_", Opcodes.ILOAD);
        if (added) LOGGER.info("JEI Async: search field keeps the ISearchField names the Forge jar remapped away");
    }

    private static boolean bridge(ClassNode owner, String name, String desc, String obf, int loadOpcode) {
        if (has(owner, name, desc) || !has(owner, obf, desc)) return false;
        MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC, name, desc, null, null);
        InsnList body = new InsnList();
        body.add(new VarInsnNode(Opcodes.ALOAD, 0));
        body.add(new VarInsnNode(loadOpcode, 1));
        // Virtual dispatch on owner.name, so a subclass override of the remapped method is the one
        // reached.
        body.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner.name, obf, desc, false));
        body.add(new InsnNode(Opcodes.RETURN));
        m.instructions = body;
        // The stack holds this plus one argument; the locals are slot 0 for this and slot 1 for
        // the argument, each one slot wide.
        m.maxStack = 2;
        m.maxLocals = 2;
        owner.methods.add(m);
        return true;
    }

    private static boolean has(ClassNode owner, String name, String desc) {
        for (MethodNode m : owner.methods) {
            if (name.equals(m.name) && desc.equals(m.desc)) return true;
        }
        return false;
    }
}
