/*
 * Rewrites MekanismJEIRecipeType so that recipe types register under one monitor. findType is
 * marked synchronized, and the two-argument constructor's body is replaced by one that sets its
 * fields and then, while holding the class object's lock, adds the new instance to allKnownTypes
 * or, while that set is still null, to knownTypes under its uid. apply first checks that both
 * methods exist and otherwise leaves the class unchanged with a warning.
 */
package dev.renviria.compat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MekanismRecipeTypeLock {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String OWNER = "mekanism/client/jei/MekanismJEIRecipeType";
    private static final String INIT =
            "(Lnet/minecraftforge/common/util/Lazy;Ljava/lang/Class;)V";

    private MekanismRecipeTypeLock() {}

    public static void apply(ClassNode owner) {
        // findType is matched by name alone, whatever its descriptor; the constructor must match
        // INIT exactly.
        MethodNode findType = find(owner, "findType", null);
        MethodNode init = find(owner, "<init>", INIT);
        if (findType == null || init == null) {
            LOGGER.warn("JEI Async: Mekanism recipe type lock skipped; the class shape changed");
            return;
        }
        // If findType is static, ACC_SYNCHRONIZED makes it lock the class object, the same monitor
        // the rebuilt constructor enters.
        findType.access |= Opcodes.ACC_SYNCHRONIZED;
        lockConstructor(init);
        LOGGER.info("JEI Async: Mekanism JEI recipe types register under one lock");
    }

    private static void lockConstructor(MethodNode init) {
        LabelNode start = new LabelNode();
        LabelNode end = new LabelNode();
        LabelNode handler = new LabelNode();
        LabelNode after = new LabelNode();
        LabelNode seen = new LabelNode();
        LabelNode done = new LabelNode();

        InsnList code = new InsnList();
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/lang/Record",
                "<init>", "()V", false));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new VarInsnNode(Opcodes.ALOAD, 1));
        code.add(new FieldInsnNode(Opcodes.PUTFIELD, OWNER,
                "lazyUid", "Lnet/minecraftforge/common/util/Lazy;"));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new VarInsnNode(Opcodes.ALOAD, 2));
        code.add(new FieldInsnNode(Opcodes.PUTFIELD, OWNER,
                "recipeClass", "Ljava/lang/Class;"));
        // The class literal is kept in local 3 so both the normal path and the handler release the
        // same reference.
        code.add(new LdcInsnNode(Type.getObjectType(OWNER)));
        code.add(new VarInsnNode(Opcodes.ASTORE, 3));
        code.add(new VarInsnNode(Opcodes.ALOAD, 3));
        code.add(new InsnNode(Opcodes.MONITORENTER));
        code.add(start);
        // While allKnownTypes is null the instance goes into knownTypes keyed by uid(); once the
        // set exists it is added there instead, and the results of put and add are popped.
        code.add(new FieldInsnNode(Opcodes.GETSTATIC, OWNER,
                "allKnownTypes", "Ljava/util/Set;"));
        code.add(new JumpInsnNode(Opcodes.IFNONNULL, seen));
        code.add(new FieldInsnNode(Opcodes.GETSTATIC, OWNER,
                "knownTypes", "Ljava/util/Map;"));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, OWNER,
                "uid", "()Lnet/minecraft/resources/ResourceLocation;", false));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
                "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)"
                + "Ljava/lang/Object;", true));
        code.add(new InsnNode(Opcodes.POP));
        code.add(new JumpInsnNode(Opcodes.GOTO, done));
        code.add(seen);
        code.add(new FieldInsnNode(Opcodes.GETSTATIC, OWNER,
                "allKnownTypes", "Ljava/util/Set;"));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Set",
                "add", "(Ljava/lang/Object;)Z", true));
        code.add(new InsnNode(Opcodes.POP));
        code.add(done);
        code.add(new VarInsnNode(Opcodes.ALOAD, 3));
        code.add(new InsnNode(Opcodes.MONITOREXIT));
        code.add(end);
        code.add(new JumpInsnNode(Opcodes.GOTO, after));
        // Catch-any handler for the start to end range: it releases the monitor and rethrows, so
        // an exception from uid, put or add does not leave the lock held.
        code.add(handler);
        code.add(new VarInsnNode(Opcodes.ALOAD, 3));
        code.add(new InsnNode(Opcodes.MONITOREXIT));
        code.add(new InsnNode(Opcodes.ATHROW));
        code.add(after);
        code.add(new InsnNode(Opcodes.RETURN));

        init.instructions = code;
        // The old try-catch and local-variable entries point at labels of the discarded body, so
        // they are cleared and only the new catch-any range is registered.
        init.tryCatchBlocks.clear();
        init.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
        if (init.localVariables != null) {
            init.localVariables.clear();
        }
        // maxLocals 4 is this, the Lazy and Class arguments and the lock in slot 3; the deepest
        // stack is three values (map, uid, this) at the put call.
        init.maxStack = 4;
        init.maxLocals = 4;
    }

    /**
     * Returns the first method in declaration order whose name matches and, when descriptor is
     * non-null, whose descriptor also matches; null if none does.
     */
    private static MethodNode find(ClassNode owner, String name, String descriptor) {
        for (MethodNode method : owner.methods) {
            if (method.name.equals(name)
                    && (descriptor == null || descriptor.equals(method.desc))) {
                return method;
            }
        }
        return null;
    }
}
