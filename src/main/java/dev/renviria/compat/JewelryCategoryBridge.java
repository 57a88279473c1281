/*
 * Edits the bytecode of two classes as ASM trees: the tconjei MaterialStatsCategory gains a public
 * constructor taking an IGuiHelper, and the jewelry stats category is made to extend
 * MaterialStatsCategory, with its calls to AbstractMaterialStatsCategory redirected there. prepare
 * picks the edit by internal class name and leaves every other class alone.
 */
package dev.renviria.compat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class JewelryCategoryBridge {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String PARENT = "me/paypur/tconjei/jei/MaterialStatsCategory";
    private static final String REMOVED =
        "me/paypur/tconjei/jei/AbstractMaterialStatsCategory";
    private static final String JEWELRY =
        "com/oooooohmy/tinkers_jewelry_ex/jei/JewelryStatsCategory";
    private static final String GUI_HELPER = "mezz/jei/api/helpers/IGuiHelper";
    private static final String INIT = "(L" + GUI_HELPER + ";)V";

    private JewelryCategoryBridge() {}

    public static void prepare(ClassNode node) {
        if (node == null || node.name == null) return;
        if (PARENT.equals(node.name)) {
            addGuiHelperConstructor(node);
        } else if (JEWELRY.equals(node.name)) {
            retargetParent(node);
        }
    }

    /**
     * Returns early when a constructor with exactly this descriptor already exists, so running the
     * edit twice adds no duplicate.
     */
    private static void addGuiHelperConstructor(ClassNode parent) {
        for (MethodNode method : parent.methods) {
            if ("<init>".equals(method.name) && INIT.equals(method.desc)) return;
        }

        // The new body calls Object's no-argument constructor, then stores into background the
        // blank drawable that the helper in local 1 creates from 178 and 200.
        MethodNode init = new MethodNode(Opcodes.ACC_PUBLIC, "<init>", INIT, null, null);
        InsnList code = new InsnList();
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new MethodInsnNode(
            Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false
        ));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new VarInsnNode(Opcodes.ALOAD, 1));
        code.add(new IntInsnNode(Opcodes.SIPUSH, 178));
        code.add(new IntInsnNode(Opcodes.SIPUSH, 200));
        code.add(new MethodInsnNode(
            Opcodes.INVOKEINTERFACE, GUI_HELPER, "createBlankDrawable",
            "(II)Lmezz/jei/api/gui/drawable/IDrawableStatic;", true
        ));
        code.add(new FieldInsnNode(
            Opcodes.PUTFIELD, PARENT, "background", "Lmezz/jei/api/gui/drawable/IDrawable;"
        ));
        code.add(new InsnNode(Opcodes.RETURN));

        init.instructions = code;
        // maxStack 4 covers this, the helper and the two int constants on the stack before
        // createBlankDrawable; maxLocals 2 covers this and the helper argument.
        init.maxStack = 4;
        init.maxLocals = 2;
        parent.methods.add(init);
        LOGGER.info("JEI Async: tconjei material stats accept the jewelry category constructor");
    }

    /**
     * Changes the declared superclass and rewrites the owner of every method instruction that
     * named AbstractMaterialStatsCategory, including any invokespecial super calls, so they
     * resolve against the new parent; field instructions keep their owners.
     */
    private static void retargetParent(ClassNode jewelry) {
        jewelry.superName = PARENT;
        for (MethodNode method : jewelry.methods) {
            if (method.instructions == null) continue;
            for (AbstractInsnNode insn = method.instructions.getFirst();
                    insn != null; insn = insn.getNext()) {
                if (insn instanceof MethodInsnNode call
                        && REMOVED.equals(call.owner)) {
                    call.owner = PARENT;
                }
            }
        }
        LOGGER.info("JEI Async: tinkers jewelry stats extend tconjei MaterialStatsCategory");
    }
}
