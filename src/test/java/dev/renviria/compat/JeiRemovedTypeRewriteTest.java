/*
 * Builds small class files with ASM under JEI++'s names, passes them through
 * JeiRemovedTypeRewrite.rewrite, and inspects the result as raw text, as an ASM ClassNode and as a
 * loaded class. The first test expects every reference to the removed mezz/jei/gui/input types to
 * be retargeted or dropped, wherever it appears (field, signature, descriptor, annotation value,
 * class constant, cast, call, invokedynamic), and a class outside the rewritten set to come back
 * untouched. The second test expects mixins to come out @Pseudo: one whose target was removed gets
 * default-returning method bodies, and a GuiIconButton field becomes IconButton.
 */
package dev.renviria.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/** The rules of the JEI 15.71 rewrite on small class files named as JEI++'s. */
class JeiRemovedTypeRewriteTest {

    /**
     * Internal names of types that JEI 15.71 no longer has; the rewrite must leave no reference to
     * them.
     */
    private static final String OLD_INPUT = "mezz/jei/gui/input/UserInput";
    private static final String HANDLER = "mezz/jei/gui/input/IUserInputHandler";

    /**
     * Starts a public class extending Object with a no-argument constructor; COMPUTE_FRAMES and
     * COMPUTE_MAXS let every method here end with visitMaxs(0, 0).
     */
    private static ClassWriter start(String name, String... interfaces) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", interfaces);
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        return cw;
    }

    /**
     * Adds a method whose body only throws IllegalStateException, so calling it returns a value
     * only if the rewrite replaced the body.
     */
    private static void throwing(ClassWriter cw, String name, String desc) {
        MethodVisitor m = cw.visitMethod(Opcodes.ACC_PUBLIC, name, desc, null, null);
        m.visitTypeInsn(Opcodes.NEW, "java/lang/IllegalStateException");
        m.visitInsn(Opcodes.DUP);
        m.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "()V", false);
        m.visitInsn(Opcodes.ATHROW);
        m.visitMaxs(0, 0);
    }

    /**
     * Defines the bytes in a fresh child loader of the test's loader; a null name lets defineClass
     * take the name from the bytes, and a new loader on each call lets the same name be defined
     * more than once.
     */
    private static Class<?> define(byte[] bytes) {
        return new ClassLoader(JeiRemovedTypeRewriteTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(null, bytes, 0, bytes.length);
            }
        }.define();
    }

    @Test
    void removedTypesAreRetargetedEverywhereAndRemovedInterfacesStripped() {
        String name = "com/lingmu0/JeiPlusPlusMod/client/CreativeTabBar";
        ClassWriter cw = start(name, HANDLER);
        // The old UserInput appears in both the field type and its generic signature.
        cw.visitField(Opcodes.ACC_PRIVATE, "last", "L" + OLD_INPUT + ";", "Ljava/util/List<L" + OLD_INPUT + ";>;", null);
        MethodVisitor m = cw.visitMethod(Opcodes.ACC_PUBLIC, "take", "(L" + OLD_INPUT + ";)L" + HANDLER + ";", null, null);
        AnnotationVisitor inject = m.visitAnnotation("Lorg/spongepowered/asm/mixin/injection/Inject;", true);
        AnnotationVisitor ats = inject.visitArray("at");
        AnnotationVisitor at = ats.visitAnnotation(null, "Lorg/spongepowered/asm/mixin/injection/At;");
        // The old type also appears inside a string value of a nested @At annotation, which the
        // rewrite must reach as well.
        at.visit("target", "L" + OLD_INPUT + ";getMouseX()D");
        at.visitEnd();
        ats.visitEnd();
        inject.visitEnd();
        // A class constant for the old type, popped at once; only its presence in the constant
        // pool matters.
        m.visitLdcInsn(Type.getObjectType(OLD_INPUT));
        m.visitInsn(Opcodes.POP);
        m.visitVarInsn(Opcodes.ALOAD, 1);
        m.visitTypeInsn(Opcodes.CHECKCAST, OLD_INPUT);
        m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, OLD_INPUT, "getMouseX", "()D", false);
        m.visitInsn(Opcodes.POP2);
        m.visitVarInsn(Opcodes.ALOAD, 1);
        // A lambda call site whose name, call-site type and implementation handle name the removed
        // types, including IMouseOverable with its isMouseOver method.
        m.visitInvokeDynamicInsn("isMouseOver", "(L" + OLD_INPUT + ";)Lmezz/jei/gui/input/IMouseOverable;",
                new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory",
                        "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
                                + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
                                + "Ljava/lang/invoke/CallSite;", false),
                Type.getType("(DD)Z"), new Handle(Opcodes.H_INVOKESTATIC, name, "over", "(L" + OLD_INPUT + ";DD)Z", false),
                Type.getType("(DD)Z"));
        m.visitInsn(Opcodes.POP);
        m.visitInsn(Opcodes.ACONST_NULL);
        m.visitInsn(Opcodes.ARETURN);
        m.visitMaxs(0, 0);

        byte[] rewritten = JeiRemovedTypeRewrite.rewrite(name.replace('/', '.'), cw.toByteArray());
        // ISO-8859-1 maps each byte to one char, so the constant pool's strings can be searched as
        // text; no string under the old package may remain anywhere.
        String constants = new String(rewritten, StandardCharsets.ISO_8859_1);
        assertFalse(constants.contains("mezz/jei/gui/input/"), constants);
        assertTrue(constants.contains("mezz/jei/common/input/UserInput"));
        assertTrue(constants.contains("mezz/jei/common/input/IMouseOverable"));
        // The call-site name isMouseOver must come out as containsMouse, next to the new
        // IMouseOverable.
        assertTrue(constants.contains("containsMouse"));
        ClassNode node = new ClassNode();
        new ClassReader(rewritten).accept(node, 0);
        // The removed handler interface is dropped, leaving no interfaces.
        assertEquals(List.of(), node.interfaces);
        // Method 1 is take, since index 0 is the constructor: its parameter is retargeted and its
        // removed return type becomes Object.
        assertEquals("(Lmezz/jei/common/input/UserInput;)Ljava/lang/Object;", node.methods.get(1).desc);
        byte[] other = start("com/lingmu0/JeiPlusPlusMod/client/Other", HANDLER).toByteArray();
        // Identity, not equality: a class the rewrite leaves alone comes back as the same array,
        // even though it implements the removed handler.
        assertTrue(other == JeiRemovedTypeRewrite.rewrite("com.lingmu0.JeiPlusPlusMod.client.Other", other));
    }

    @Test
    void mixinsWithARemovedTargetArePseudoAndStubbedByReturnType() throws Exception {
        String name = "com/lingmu0/JeiPlusPlusMod/mixin/BookmarkInputHandlerMixin";
        ClassWriter cw = start(name, HANDLER);
        // One descriptor for each return kind, plus one whose parameter is the old input type.
        List<String> descs = List.of("()V", "()Z", "()I", "()J", "()F", "()D", "()Ljava/util/Optional;", "(L" + OLD_INPUT + ";)V");
        for (int i = 0; i < descs.size(); i++) {
            throwing(cw, "m" + i, descs.get(i));
        }
        byte[] stubbed = JeiRemovedTypeRewrite.rewrite(name.replace('/', '.'), cw.toByteArray());
        assertTrue(pseudo(stubbed));
        Class<?> skipped = define(stubbed);
        assertEquals(0, skipped.getInterfaces().length);
        Object mixin = skipped.getConstructor().newInstance();
        List<Object> results = new ArrayList<>();
        // Zero-argument methods are invoked bare and the one-parameter method with null; any
        // method that still threw would fail the test.
        for (Method method : skipped.getDeclaredMethods()) {
            results.add(method.getParameterCount() == 0 ? method.invoke(mixin) : method.invoke(mixin, (Object) null));
        }
        // Each primitive return kind must yield its zero value, and null must appear too, which
        // reflection gives for void methods.
        assertTrue(results.containsAll(Arrays.asList(null, false, 0, 0L, 0.0f, 0.0d)), results.toString());

        String toggle = "com/lingmu0/JeiPlusPlusMod/mixin/GuiIconToggleButtonMixin";
        ClassWriter tw = start(toggle);
        tw.visitField(Opcodes.ACC_PRIVATE, "button", "Lmezz/jei/gui/elements/GuiIconButton;", null, null);
        // This body returns true, yet the rewritten class must return false.
        MethodVisitor bookmark = tw.visitMethod(Opcodes.ACC_PUBLIC, "jeiPlusPlus$isRecipeBookmark", "()Z", null, null);
        bookmark.visitInsn(Opcodes.ICONST_1);
        bookmark.visitInsn(Opcodes.IRETURN);
        bookmark.visitMaxs(0, 0);
        byte[] rewritten = JeiRemovedTypeRewrite.rewrite(toggle.replace('/', '.'), tw.toByteArray());
        Class<?> button = define(rewritten);
        assertEquals(false, button.getMethod("jeiPlusPlus$isRecipeBookmark").invoke(button.getConstructor().newInstance()));
        // The field's type is retargeted from GuiIconButton to IconButton.
        assertEquals("mezz.jei.gui.elements.IconButton", button.getDeclaredField("button").getType().getName());
        assertTrue(pseudo(rewritten));
    }

    private static boolean pseudo(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node.visibleAnnotations != null
                && node.visibleAnnotations.stream().anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Pseudo;"));
    }
}
