/*
 * Class-transform step that, when JEI's ErrorUtil lacks a static void checkNotNull(Object,
 * String), appends one. The added body throws from Objects.requireNonNull with the name plus "
 * must not be null." when the object is null; otherwise it discards the result, records
 * "load.ErrorUtilMixin" with MixinApplied.mark and returns.
 */
package dev.renviria.compat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Adds a void {@code ErrorUtil.checkNotNull(Object, String)} to JEI when the
 * class has none, for plugins compiled against that signature.
 */
public final class ErrorUtilBridge {

    private static final Logger LOGGER = LogManager.getLogger();

    /** void checkNotNull(Object, String). */
    private static final String DESC = "(Ljava/lang/Object;Ljava/lang/String;)V";

    private ErrorUtilBridge() {}

    public static void prepare(ClassNode cn) {
        // Compared in slash form, the way ClassNode stores names.
        if (cn == null || !"mezz/jei/common/util/ErrorUtil".equals(cn.name)) return;
        for (MethodNode m : cn.methods) {
            // Any existing method with this exact name and descriptor, whatever its modifiers,
            // leaves the class as is.
            if ("checkNotNull".equals(m.name) && DESC.equals(m.desc)) return;
        }
        MethodNode mn = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                "checkNotNull", DESC, null, null);
        InsnList insns = new InsnList();
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
        // The message is built before the check with name.concat(literal), so a null name throws
        // NullPointerException from concat even for a non-null object.
        insns.add(new LdcInsnNode(" must not be null."));
        insns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/String",
                "concat", "(Ljava/lang/String;)Ljava/lang/String;", false));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/util/Objects",
                "requireNonNull", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false));
        // requireNonNull returns its argument; the method is void, so the value is dropped.
        insns.add(new InsnNode(Opcodes.POP));
        insns.add(new LdcInsnNode("load.ErrorUtilMixin"));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "dev/renviria/MixinApplied",
                "mark", "(Ljava/lang/String;)V", false));
        insns.add(new InsnNode(Opcodes.RETURN));
        mn.instructions = insns;
        // Peak stack is object, name and literal; both parameters fit in two locals because the
        // method is static.
        mn.maxStack = 3;
        mn.maxLocals = 2;
        cn.methods.add(mn);
        LOGGER.info("JEI Async: restored void ErrorUtil.checkNotNull for plugins built before JEI 15.71");
    }
}
