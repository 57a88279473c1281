/*
 * Renames, strips or stubs references to GUI input and button types that current JEI no longer
 * defines, inside a fixed list of mixin and client classes, while those classes load. install
 * swaps the transformerLoader held by Mixin's bytecode provider for Hook, so the bytes of every
 * class that loader builds pass through rewrite. rewrite parses only the classes listed in KINDS
 * and hands each one to apply. apply looks up the class's Kind, and dispatch sends it to a handler
 * that substitutes type names by substring across descriptors, signatures, instructions, frames
 * and annotations, edits @Inject selectors, or replaces method bodies with stubs or hand-built
 * instruction lists that call JeiPlusPlusBridge. Every matched class then has its stack map frames
 * recomputed; the installed flag guarding install is the only mutable shared state.
 */
package dev.renviria.compat;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.service.MixinService;

/**
 * JEI 15.71 removed old JEI GUI input/button types that
 * JEI++ and AE2 Utility bytecode refers to:
 *
 * <ul>
 *   <li>{@code mezz/jei/gui/elements/GuiIconButton}
 *       &rarr; {@code mezz/jei/gui/elements/IconButton}</li>
 *   <li>{@code mezz/jei/gui/input/UserInput}
 *       &rarr; {@code mezz/jei/common/input/UserInput}</li>
 *   <li>{@code mezz.jei.gui.input.IUserInputHandler} is gone
 *       entirely; it is stripped from the class interfaces.</li>
 * </ul>
 *
 * Affected classes are rewritten as Mixin's bytecode provider loads them.
 * Some methods are given replacement or stub bodies.
 */
public final class JeiRemovedTypeRewrite {

    /**
     * Log4j logger named after this class, since the no-argument getLogger uses the calling class;
     * each message names the class that was rewritten and how.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Internal, slash-separated class names. A NAME and NAME_NOW pair gives the from and to
     * arguments of one substring rewrite, so each string has to match the exact internal-name text
     * found in descriptors and instruction operands.
     */
    private static final String ICON_BUTTON = "mezz/jei/gui/elements/GuiIconButton";
    private static final String ICON_BUTTON_NOW = "mezz/jei/gui/elements/IconButton";
    /**
     * Has no _NOW partner: the bookmark overlay maps it to ICON_BUTTON_NOW, the tree button maps
     * it to LegacyToggleButton, and every class routed through retargetMissingInput maps it to
     * java/lang/Object.
     */
    private static final String TOGGLE_BUTTON = "mezz/jei/gui/elements/GuiIconToggleButton";
    private static final String USER_INPUT = "mezz/jei/gui/input/UserInput";
    private static final String USER_INPUT_NOW = "mezz/jei/common/input/UserInput";
    private static final String MOUSE_OVER = "mezz/jei/gui/input/IMouseOverable";
    private static final String MOUSE_OVER_NOW = "mezz/jei/common/input/IMouseOverable";
    /**
     * stripInterface removes it from interface lists, and every other mention is replaced by
     * java/lang/Object.
     */
    private static final String INPUT_HANDLER = "mezz/jei/gui/input/IUserInputHandler";

    /**
     * The tree button's own type. retargetMissingInput turns references to it into Object in every
     * class except BOOKMARK_OVERLAY, whose rebuilt body reads a field of this type.
     */
    private static final String TREE_BUTTON = "com/lingmu0/JeiPlusPlusMod/client/RecipeTreeSidebarButton";

    /**
     * Checked by name in several branches, so it is held as a constant.
     */
    private static final String BOOKMARK_OVERLAY = "com/lingmu0/JeiPlusPlusMod/mixin/BookmarkOverlayMixin";

    /**
     * Keys are internal names, the form ClassNode.name holds; rewrite converts dotted names before
     * looking them up, and apply ignores any class missing from this map. Map.ofEntries rejects
     * duplicate keys when the class initializes, so each class gets exactly one Kind.
     */
    private static final Map<String, Kind> KINDS = Map.ofEntries(
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/RecipesGuiMixin", Kind.ICON_BUTTON),
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/RecipesGuiAccessor", Kind.ICON_BUTTON),
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/GuiIconToggleButtonMixin", Kind.ICON_BUTTON),
            // Classes whose GUI input hooks are replaced or stubbed.
            Map.entry("com/lingmu0/JeiPlusPlusMod/client/CreativeTabGridCompat", Kind.INPUT),
            Map.entry(BOOKMARK_OVERLAY, Kind.INPUT),
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/IngredientGridWithNavigationMixin", Kind.INPUT),
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/IngredientGridWithNavigationModernMixin", Kind.INPUT),
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/RecipeGuiTabsMixin", Kind.INPUT),
            // Classes that implement or refer to removed input types.
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/BookmarkOverlayMixin$JeiPlusPlusRightClickHandler",
                    Kind.MISSING),
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/RecipeGuiTabsMixin$TabScrollInputHandler",
                    Kind.MISSING),
            Map.entry("com/lingmu0/JeiPlusPlusMod/client/CreativeTabGridCompat$CreativeTabInputHandler",
                    Kind.MISSING),
            Map.entry("com/lingmu0/JeiPlusPlusMod/client/CreativeTabBar", Kind.MISSING),
            Map.entry("com/lingmu0/JeiPlusPlusMod/client/CreativeTabSelector", Kind.MISSING),
            Map.entry("com/lingmu0/JeiPlusPlusMod/client/IngredientListFeatures$GroupedIngredientElementHandler",
                    Kind.MISSING),
            Map.entry("com/lingmu0/JeiPlusPlusMod/client/RecipeTreeFavorites$SyntheticElement",
                    Kind.MISSING),
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/RecipeGuiLayoutsMixin", Kind.MISSING),
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/RecipeSlotClickTargetFactoryMixin", Kind.MISSING),
            Map.entry(TREE_BUTTON, Kind.TREE_BUTTON),
            Map.entry("com/lingmu0/JeiPlusPlusMod/mixin/BookmarkInputHandlerMixin", Kind.SKIP_MIXIN),
            Map.entry("com/lhy/ae2utility/mixin/jei/RecipeOptionButtonsMixin", Kind.AE2));

    // JEI++ classes reported by isGameClass.
    private static final Set<String> GAME_CLASSES = Set.of(
            "com/lingmu0/JeiPlusPlusMod/client/CreativeTabGridCompat",
            "com/lingmu0/JeiPlusPlusMod/client/CreativeTabGridCompat$CreativeTabInputHandler",
            "com/lingmu0/JeiPlusPlusMod/client/CreativeTabBar",
            "com/lingmu0/JeiPlusPlusMod/client/CreativeTabSelector",
            "com/lingmu0/JeiPlusPlusMod/client/IngredientListFeatures$GroupedIngredientElementHandler",
            "com/lingmu0/JeiPlusPlusMod/client/RecipeTreeFavorites$SyntheticElement",
            TREE_BUTTON);

    /**
     * Volatile so the unlocked first check in install sees a true that another thread wrote inside
     * the lock. It becomes true only once the hook is in place or is found already there.
     */
    private static volatile boolean installed;

    /**
     * Only static helpers; never instantiated.
     */
    private JeiRemovedTypeRewrite() {}

    /**
     * Accepts dotted or slash-separated names: a dotted name from GAME_CLASSES is turned into
     * slash form and matches. Null gives false instead of throwing.
     */
    public static boolean isGameClass(String className) {
        return className != null && GAME_CLASSES.contains(className.replace('.', '/'));
    }

    /**
     * Selects the handler in dispatch; each class in KINDS has exactly one.
     */
    private enum Kind {
        ICON_BUTTON,
        INPUT,
        MISSING,
        TREE_BUTTON,
        SKIP_MIXIN,
        AE2
    }

    /** Rewrites one affected class in place. No-op for unrelated classes. */
    public static void apply(ClassNode classNode) {
        // With no name there is nothing to look up, so the node is left as it is.
        if (classNode == null || classNode.name == null) {
            return;
        }
        // An unlisted class leaves the node untouched, including its frames.
        Kind kind = KINDS.get(classNode.name);
        if (kind == null) {
            return;
        }
        // Handlers first change descriptors, types and bodies. Frames are then recomputed over the
        // final instructions, for every listed class, whether or not a handler found anything to
        // change.
        dispatch(classNode, kind);
        recomputeFrames(classNode);
    }

    /** ITransformerLoader integration point; returns the input for everything else. */
    public static byte[] rewrite(String className, byte[] bytes) {
        // Null or empty input is passed back unchanged, so Hook can forward whatever its delegate
        // returned.
        if (className == null || bytes == null || bytes.length == 0) {
            return bytes;
        }
        String internal = className.replace('.', '/');
        // Checked before parsing, so an unrelated class costs only a map lookup and comes back as
        // the same array.
        if (!KINDS.containsKey(internal)) {
            return bytes;
        }
        ClassNode node = new ClassNode();
        // EXPAND_FRAMES yields uncompressed FrameNodes that rewriteFrameList can edit entry by
        // entry; apply strips and rebuilds them later in any case.
        new ClassReader(bytes).accept(node, ClassReader.EXPAND_FRAMES);
        apply(node);
        // Flags 0: apply has already recomputed frames and maximums into the node, so the writer
        // only serializes it.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Wraps the transformer loader of Mixin's bytecode provider with the
     * rewrite, once.
     */
    public static void install() {
        // Fast path once installed, without taking the lock.
        if (installed) {
            return;
        }
        // Double-checked: a thread that waited on the lock re-reads the flag, so the loader is
        // never wrapped twice.
        synchronized (JeiRemovedTypeRewrite.class) {
            if (installed) {
                return;
            }
            try {
                // The loader sits in a field named transformerLoader on the provider or one of its
                // superclasses; findField returns null when no class in the chain declares it.
                Object provider = MixinService.getService().getBytecodeProvider();
                Field field = findField(provider.getClass(), "transformerLoader");
                if (field == null) {
                    LOGGER.warn("JEI Async: mixin bytecode loader has no transformerLoader field");
                    return;
                }
                field.setAccessible(true);
                Object current = field.get(provider);
                // Returning here leaves installed false, so a later call can try again once the
                // loader exists.
                if (current == null) {
                    LOGGER.warn("JEI Async: mixin bytecode loader is not ready");
                    return;
                }
                // Already wrapped: success is recorded without nesting a second Hook around the
                // first.
                if (current instanceof Hook) {
                    installed = true;
                    return;
                }
                // From now on, every class the provider builds passes through rewrite after the
                // original loader produces its bytes. The cast throws if the field holds some
                // other type, and the catch below logs that.
                field.set(provider, new Hook((ILaunchPluginService.ITransformerLoader) current));
                installed = true;
                LOGGER.info("JEI Async: JEI 15.71 type rewrite is installed");
            } catch (Throwable t) {
                LOGGER.warn("JEI Async: could not install the JEI 15.71 type rewrite", t);
            }
        }
    }

    /**
     * Each Kind runs only its own handler. The INPUT and SKIP_MIXIN handlers also call
     * retargetMissingInput, so those classes get the MISSING rewrites as well.
     */
    private static void dispatch(ClassNode n, Kind kind) {
        switch (kind) {
            case ICON_BUTTON -> retargetGuiIconButton(n);
            case INPUT -> retargetRemovedInput(n);
            case MISSING -> retargetMissingInput(n);
            case TREE_BUTTON -> recipeTreeButton(n);
            case SKIP_MIXIN -> skipMissingMixin(n);
            // Only the one injector method is emptied. stubReturn inserts a bare RETURN, which
            // fits a void method, and the log line appears only when a method with that name
            // exists.
            case AE2 -> {
                if (stubReturn(n, "ae2utility$prependButtons")) {
                    LOGGER.info("JEI Async: skipped AE2 Utility recipe option buttons that extend a removed JEI type");
                }
            }
            // Unreachable with the current constants; it keeps the switch total if a Kind is added
            // without a handler.
            default -> { }
        }
    }

    // -- GuiIconButton -------------------------------------------------------

    private static void retargetGuiIconButton(ClassNode n) {
        // rewriteClass covers field and method descriptors and signatures and method bodies, but
        // not annotations or the class signature; rewriteEverywhere is the variant that reaches
        // those.
        boolean changed = rewriteClass(n, ICON_BUTTON, ICON_BUTTON_NOW);
        // The toggle-button mixin also gets @Pseudo and a method that always answers false.
        // changed is forced to true for it even when that method is absent.
        if ("com/lingmu0/JeiPlusPlusMod/mixin/GuiIconToggleButtonMixin".equals(n.name)) {
            addPseudo(n);
            stubBooleanFalse(n, "jeiPlusPlus$isRecipeBookmark");
            changed = true;
        }
        if (changed) {
            LOGGER.info("JEI Async: JEI++ GuiIconButton is IconButton in {}", n.name);
        }
    }

    // -- removed GUI input hooks ---------------------------------------------

    private static void retargetRemovedInput(ClassNode n) {
        String name = n.name;
        boolean changed = false;
        if ("com/lingmu0/JeiPlusPlusMod/client/CreativeTabGridCompat".equals(name)) {
            // Hand the input back unwrapped.
            changed = stubReturnArgument(n, "wrapInput", 1);
        } else if (BOOKMARK_OVERLAY.equals(name)) {
            // Its rewrites report nothing back, so changed is set unconditionally.
            retargetBookmarkOverlay(n);
            changed = true;
        } else if ("com/lingmu0/JeiPlusPlusMod/mixin/IngredientGridWithNavigationMixin"
                .equals(name)) {
            // Drop the creative tab input wrapper and move the draw hook.
            changed = stubReturn(n, "jeiPlusPlus$wrapCreativeTabInput");
            // wrapCreativeTabInput has already been emptied above. The draw-hook retarget is
            // reported separately, and either one marks the class as changed.
            if (retargetDrawInject(n)) {
                changed = true;
            }
        } else if (
                "com/lingmu0/JeiPlusPlusMod/mixin/IngredientGridWithNavigationModernMixin".equals(name)) {
            // Move the draw hook and route grid input through the bridge.
            if (retargetDrawInject(n)) {
                changed = true;
            }
            // This mixin keeps its wrapper method but gets a rebuilt body; changed is set even if
            // the method is absent.
            replaceGridInput(n);
            changed = true;
        } else if ("com/lingmu0/JeiPlusPlusMod/mixin/RecipeGuiTabsMixin".equals(name)) {
            // Retargets the injector and rebuilds its body; nothing is reported back.
            replaceTabScroll(n);
            changed = true;
        }
        if (changed) {
            LOGGER.info("JEI Async: JEI++ GUI hooks follow JEI 15.71 off the render thread in {}", name);
        }
        // Runs after the class-specific edits for every INPUT class, and the order matters for
        // BOOKMARK_OVERLAY. Its toggle-button references were already turned into ICON_BUTTON_NOW
        // above, so the later TOGGLE_BUTTON-to-Object pass finds none left, and its tree-button
        // references are spared there.
        retargetMissingInput(n);
    }

    /**
     * Aligns the bookmark overlay mixin with renamed JEI members and types. It renames a field,
     * swaps two type names, gives the tree-button placer a fixed descriptor, rebuilds the input
     * hook and empties a lambda.
     */
    private static void retargetBookmarkOverlay(ClassNode n) {
        // renameMember renames both the declared field and every field instruction that uses that
        // name, whatever its owner.
        renameMember(n, "screenPropertiesCache", "guiPropertiesCache");
        // A full substring rewrite, annotations included, so annotation strings that name the
        // cache type change too.
        rewriteEverywhere(
                n,
                "mezz/jei/gui/overlay/ScreenPropertiesCache",
                "mezz/jei/gui/overlay/GuiPropertiesCache");
        rewriteEverywhere(n, TOGGLE_BUTTON, ICON_BUTTON_NOW);

        // Only the descriptor changes here; the body is kept as it is. The new descriptor takes an
        // IGuiProperties, a Set and the Mixin CallbackInfo.
        MethodNode place = findMethod(n, "jeiPlusPlus$placeTreeButton");
        if (place != null) {
            place.desc = "(Lmezz/jei/api/gui/handlers/IGuiProperties;"
                    + "Ljava/util/Set;"
                    + "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V";
            // The generic signature and the local variable table describe the old parameter list,
            // so both are dropped rather than left disagreeing with the new descriptor.
            place.signature = null;
            if (place.localVariables != null) {
                place.localVariables.clear();
            }
        }

        replaceBookmarkInput(n);
        // The lambda gets a body that returns null; stubNullReturn does nothing if no method has
        // that name.
        stubNullReturn(n, "lambda$jeiPlusPlus$addTreeButtonInput$0");
    }

    /**
     * Rebuilds the tree-button input hook as: call ensureTreeButton, then set the callback's
     * return value to JeiPlusPlusBridge.wrapBookmark(the treeButton field, the current return
     * value cast to IInputTarget, this). The method ends up with only the callback as a parameter,
     * in slot 1.
     */
    private static void replaceBookmarkInput(ClassNode n) {
        MethodNode m = findMethod(n, "jeiPlusPlus$addTreeButtonInput");
        if (m == null) {
            return;
        }

        String self = BOOKMARK_OVERLAY;
        String cir = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
        InsnList il = new InsnList();
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, self,
                "jeiPlusPlus$ensureTreeButton", "()V", false));
        // cir is pushed first because it is the receiver of setReturnValue; the bridge arguments
        // are stacked on top of it.
        il.add(new VarInsnNode(Opcodes.ALOAD, 1));
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new FieldInsnNode(Opcodes.GETFIELD, self, "jeiPlusPlus$treeButton",
                "L" + TREE_BUTTON + ";"));
        il.add(new VarInsnNode(Opcodes.ALOAD, 1));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, cir, "getReturnValue",
                "()Ljava/lang/Object;", false));
        // getReturnValue yields Object. The cast matches wrapBookmark's IInputTarget parameter and
        // throws at run time if the return value has another type.
        il.add(new TypeInsnNode(Opcodes.CHECKCAST, "mezz/jei/common/input/IInputTarget"));
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "dev/renviria/compat/JeiPlusPlusBridge", "wrapBookmark",
                "(Ljava/lang/Object;Lmezz/jei/common/input/IInputTarget;"
                        + "Ljava/lang/Object;)Lmezz/jei/common/input/IInputTarget;",
                false));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, cir, "setReturnValue",
                "(Ljava/lang/Object;)V", false));
        il.add(new InsnNode(Opcodes.RETURN));

        replaceMethodBody(m, il);
        // The new descriptor drops every earlier parameter except the callback, which matches the
        // two locals the new body uses.
        m.desc = "(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V";
        m.signature =
                "(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable"
                        + "<Lmezz/jei/common/input/IInputTarget;>;)V";
        // The deepest point holds cir, treeButton, the cast return value and this, which is four
        // slots. The locals are this and cir.
        m.maxStack = 4;
        m.maxLocals = 2;
    }

    /**
     * Rebuilds the creative-tab wrapper as cir.setReturnValue(JeiPlusPlusBridge.wrapGrid(this,
     * (IInputTarget) cir.getReturnValue())), with the callback as its only parameter.
     */
    private static void replaceGridInput(ClassNode n) {
        MethodNode m = findMethod(n, "jeiPlusPlus$wrapCreativeTabInput");
        if (m == null) {
            return;
        }

        String cir = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
        InsnList il = new InsnList();
        il.add(new VarInsnNode(Opcodes.ALOAD, 1));
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new VarInsnNode(Opcodes.ALOAD, 1));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, cir, "getReturnValue",
                "()Ljava/lang/Object;", false));
        il.add(new TypeInsnNode(Opcodes.CHECKCAST, "mezz/jei/common/input/IInputTarget"));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "dev/renviria/compat/JeiPlusPlusBridge", "wrapGrid",
                "(Ljava/lang/Object;Lmezz/jei/common/input/IInputTarget;)"
                        + "Lmezz/jei/common/input/IInputTarget;",
                false));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, cir, "setReturnValue",
                "(Ljava/lang/Object;)V", false));
        il.add(new InsnNode(Opcodes.RETURN));

        replaceMethodBody(m, il);
        m.desc = "(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V";
        m.signature =
                "(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable"
                        + "<Lmezz/jei/common/input/IInputTarget;>;)V";
        // At most cir, this and the cast return value are on the stack at once.
        m.maxStack = 3;
        m.maxLocals = 2;
    }

    /**
     * Points the tab mixin's wrapper at the head of scroll and rebuilds it as a scroll handler
     * taking four doubles and a CallbackInfoReturnable<Boolean>. Slot 0 is this, the doubles sit
     * at 1, 3, 5 and 7 with two slots each, the callback is at 9 and the chosen delta takes 10 and
     * 11, hence maxLocals 12.
     */
    private static void replaceTabScroll(ClassNode n) {
        MethodNode m = findMethod(n, "jeiPlusPlus$wrapTabInput");
        if (m == null) {
            return;
        }

        // setInject edits the existing @Inject's method selector and @At value in place. With no
        // @Inject present nothing is retargeted, but the body is still replaced.
        setInject(m, "scroll", "HEAD");

        String self = "com/lingmu0/JeiPlusPlusMod/mixin/RecipeGuiTabsMixin";
        String area = "mezz/jei/common/util/ImmutableRect2i";
        String logic = "mezz/jei/gui/recipes/IRecipeGuiLogic";
        String cir = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
        // end returns without touching the callback, so the original scroll runs; handled sets the
        // return value to true and cancels.
        LabelNode end = new LabelNode();
        LabelNode nonZeroScroll = new LabelNode();
        LabelNode otherDelta = new LabelNode();
        LabelNode checksComplete = new LabelNode();
        LabelNode categoryScroll = new LabelNode();
        LabelNode previousPageScroll = new LabelNode();
        LabelNode previousCategoryScroll = new LabelNode();
        LabelNode handled = new LabelNode();

        InsnList il = new InsnList();
        // Scroll delta: slot 7 unless it is zero, else slot 5; nothing to do if both are zero.
        il.add(new VarInsnNode(Opcodes.DLOAD, 7));
        il.add(new InsnNode(Opcodes.DCONST_0));
        il.add(new InsnNode(Opcodes.DCMPL));
        il.add(new JumpInsnNode(Opcodes.IFNE, nonZeroScroll));
        il.add(new VarInsnNode(Opcodes.DLOAD, 5));
        il.add(new InsnNode(Opcodes.DCONST_0));
        il.add(new InsnNode(Opcodes.DCMPL));
        // Both deltas are zero: leave through end.
        il.add(new JumpInsnNode(Opcodes.IFEQ, end));
        il.add(nonZeroScroll);
        // Slot 7 is tested again to choose which nonzero value to keep. For example, with slot 7
        // at 0.0 and slot 5 at -1.5, this IFEQ jumps to otherDelta and -1.5 is stored in slot 10.
        il.add(new VarInsnNode(Opcodes.DLOAD, 7));
        il.add(new InsnNode(Opcodes.DCONST_0));
        il.add(new InsnNode(Opcodes.DCMPL));
        il.add(new JumpInsnNode(Opcodes.IFEQ, otherDelta));
        il.add(new VarInsnNode(Opcodes.DLOAD, 7));
        il.add(new JumpInsnNode(Opcodes.GOTO, checksComplete));
        il.add(otherDelta);
        il.add(new VarInsnNode(Opcodes.DLOAD, 5));
        il.add(checksComplete);
        // The chosen delta lives in slots 10 and 11 for both branches below.
        il.add(new VarInsnNode(Opcodes.DSTORE, 10));
        // The values in slots 1 and 3 decide between page navigation and category switching.
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new VarInsnNode(Opcodes.DLOAD, 1));
        il.add(new VarInsnNode(Opcodes.DLOAD, 3));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, self,
                "isPageNavigationBand", "(DD)Z", false));
        // Outside the navigation band, control falls through to the category area test.
        il.add(new JumpInsnNode(Opcodes.IFEQ, categoryScroll));
        il.add(new VarInsnNode(Opcodes.DLOAD, 10));
        il.add(new InsnNode(Opcodes.DCONST_0));
        il.add(new InsnNode(Opcodes.DCMPL));
        // A negative delta moves forward and zero or positive moves back. DCMPL on -1.0 against
        // 0.0 pushes -1, IFGE does not jump, and nextPage runs.
        il.add(new JumpInsnNode(Opcodes.IFGE, previousPageScroll));
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, self, "nextPage", "()Z", false));
        // The boolean results of the navigation calls are discarded; the path still goes to
        // handled.
        il.add(new InsnNode(Opcodes.POP));
        il.add(new JumpInsnNode(Opcodes.GOTO, handled));
        il.add(previousPageScroll);
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, self,
                "previousPage", "()Z", false));
        il.add(new InsnNode(Opcodes.POP));
        il.add(new JumpInsnNode(Opcodes.GOTO, handled));
        il.add(categoryScroll);
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new FieldInsnNode(Opcodes.GETFIELD, self, "area", "L" + area + ";"));
        il.add(new VarInsnNode(Opcodes.DLOAD, 1));
        il.add(new VarInsnNode(Opcodes.DLOAD, 3));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, area, "contains", "(DD)Z", false));
        // A position outside area leaves through end, so the original scroll handles it.
        il.add(new JumpInsnNode(Opcodes.IFEQ, end));
        il.add(new VarInsnNode(Opcodes.DLOAD, 10));
        il.add(new InsnNode(Opcodes.DCONST_0));
        il.add(new InsnNode(Opcodes.DCMPL));
        // Same sign rule as for pages: a negative delta goes to nextRecipeCategory, anything else
        // to previousRecipeCategory.
        il.add(new JumpInsnNode(Opcodes.IFGE, previousCategoryScroll));
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new FieldInsnNode(Opcodes.GETFIELD, self, "recipeGuiLogic",
                "L" + logic + ";"));
        // recipeGuiLogic has an interface type, hence INVOKEINTERFACE with the interface flag set.
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, logic,
                "nextRecipeCategory", "()Z", true));
        il.add(new InsnNode(Opcodes.POP));
        il.add(new JumpInsnNode(Opcodes.GOTO, handled));
        il.add(previousCategoryScroll);
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new FieldInsnNode(Opcodes.GETFIELD, self, "recipeGuiLogic",
                "L" + logic + ";"));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, logic,
                "previousRecipeCategory", "()Z", true));
        il.add(new InsnNode(Opcodes.POP));
        // Every handled path lands here. The callback gets Boolean.TRUE and is cancelled, so the
        // original scroll body does not run.
        il.add(handled);
        il.add(new VarInsnNode(Opcodes.ALOAD, 9));
        il.add(new InsnNode(Opcodes.ICONST_1));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Boolean",
                "valueOf", "(Z)Ljava/lang/Boolean;", false));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, cir, "setReturnValue",
                "(Ljava/lang/Object;)V", false));
        il.add(new VarInsnNode(Opcodes.ALOAD, 9));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, cir, "cancel", "()V", false));
        il.add(end);
        il.add(new InsnNode(Opcodes.RETURN));

        replaceMethodBody(m, il);
        m.desc = "(DDDDLorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V";
        m.signature = "(DDDDLorg/spongepowered/asm/mixin/injection/callback/"
                + "CallbackInfoReturnable<Ljava/lang/Boolean;>;)V";
        // The deepest point is this plus two doubles, for isPageNavigationBand or for
        // area.contains after its GETFIELD: five slots.
        m.maxStack = 5;
        m.maxLocals = 12;
    }

    // -- removed input types, mouse-over, UserInput ---------------------------

    private static boolean retargetMissingInput(ClassNode n) {
        // Turns references to removed input types into Object or into their current names, and
        // drops the removed handler interface. It returns whether anything changed, so the log
        // line fires only for real edits.
        boolean changed = stripInterface(n, INPUT_HANDLER);
        // After the interface is stripped, its remaining mentions in descriptors, casts and
        // annotations are widened to Object.
        changed |= rewriteEverywhere(n, INPUT_HANDLER, "java/lang/Object");
        changed |= rewriteEverywhere(n, TOGGLE_BUTTON, "java/lang/Object");
        // Removed JEI input handler types become plain Object.
        changed |= rewriteEverywhere(n,
                "mezz/jei/gui/input/handlers/CombinedInputHandler", "java/lang/Object");
        changed |= rewriteEverywhere(n,
                "mezz/jei/gui/input/handlers/ProxyInputHandler", "java/lang/Object");
        changed |= rewriteEverywhere(n,
                "mezz/jei/gui/input/handlers/SameElementInputHandler", "java/lang/Object");
        // The bookmark overlay's rebuilt input hook reads a field typed TREE_BUTTON, so that type
        // is left intact there.
        if (!BOOKMARK_OVERLAY.equals(n.name)) {
            changed |= rewriteEverywhere(n, TREE_BUTTON, "java/lang/Object");
        }

        // These types keep their simple name under a new package.
        changed |= rewriteEverywhere(n, USER_INPUT, USER_INPUT_NOW);
        changed |= rewriteEverywhere(n, MOUSE_OVER, MOUSE_OVER_NOW);
        // Has to follow the MOUSE_OVER rewrite, because renameMouseOverIndy matches only call
        // sites whose descriptor already names MOUSE_OVER_NOW.
        changed |= renameMouseOverIndy(n);
        if (changed) {
            LOGGER.info("JEI Async: JEI++ missing input types rewritten in {}", n.name);
        }
        return changed;
    }

    /**
     * Rebases the tree button onto LegacyToggleButton. The super name is set directly because
     * rewriteEverywhere does not touch it; the substring rewrite then moves constructor calls,
     * member accesses and casts from the toggle button to that class.
     */
    private static void recipeTreeButton(ClassNode n) {
        n.superName = "dev/renviria/compat/LegacyToggleButton";
        rewriteEverywhere(n, TOGGLE_BUTTON, "dev/renviria/compat/LegacyToggleButton");
        // This Kind keeps its interface list and mouse-over references as they are; only UserInput
        // moves.
        rewriteEverywhere(n, USER_INPUT, USER_INPUT_NOW);
        LOGGER.info("JEI Async: JEI++ recipe tree button uses IconButton");
    }

    private static void skipMissingMixin(ClassNode n) {
        addPseudo(n);
        // Point its old type references at current JEI types.
        retargetMissingInput(n);
        for (MethodNode m : n.methods) {
            // Constructors and class initializers keep their bodies;
            // abstract and native methods have none to replace.
            if ("<init>".equals(m.name) || "<clinit>".equals(m.name)
                    || (m.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0) {
                continue;
            }
            // stubByReturn picks RETURN, zero or null from the descriptor's return type alone.
            stubByReturn(m);
        }
        LOGGER.info("JEI Async: skipped JEI++ mixin whose target JEI 15.71 removed: {}", n.name);
    }

    // -- generic rewriting ---------------------------------------------------

    /**
     * Replaces {@code from} with {@code to} by substring in field and method
     * descriptors, generic signatures including the class signature, local
     * variables, try-catch types, instruction operands, frames, {@code Type}
     * constants and annotations.
     */
    private static boolean rewriteEverywhere(ClassNode n, String from, String to) {
        // rewriteClass handles members and bodies; this method adds the class signature and the
        // annotations on the class, its fields and its methods. The super name, interface list,
        // parameter annotations and type annotations are not rewritten.
        boolean changed = rewriteClass(n, from, to);
        String sig = swap(n.signature, from, to);
        if (!same(sig, n.signature)) {
            n.signature = sig;
            changed = true;
        }
        changed |= rewriteAnnotationList(n.visibleAnnotations, from, to);
        changed |= rewriteAnnotationList(n.invisibleAnnotations, from, to);
        for (FieldNode f : n.fields) {
            changed |= rewriteAnnotationList(f.visibleAnnotations, from, to);
            changed |= rewriteAnnotationList(f.invisibleAnnotations, from, to);
        }
        for (MethodNode m : n.methods) {
            changed |= rewriteAnnotationList(m.visibleAnnotations, from, to);
            changed |= rewriteAnnotationList(m.invisibleAnnotations, from, to);
        }
        return changed;
    }

    private static boolean rewriteClass(ClassNode n, String from, String to) {
        // Each step's result is ORed in, so a change anywhere makes the whole result true.
        boolean changed = rewriteFields(n.fields, from, to);
        changed |= rewriteMethodDescs(n.methods, from, to);
        for (MethodNode m : n.methods) {
            changed |= rewriteMethod(m, from, to);
        }
        return changed;
    }

    /**
     * Field names are left alone; only the declared type and its generic form change. A null list
     * counts as no change.
     */
    private static boolean rewriteFields(List<FieldNode> fields, String from, String to) {
        if (fields == null) {
            return false;
        }
        boolean changed = false;
        for (FieldNode f : fields) {
            String desc = swap(f.desc, from, to);
            String sig = swap(f.signature, from, to);
            if (!same(desc, f.desc)) {
                f.desc = desc;
                changed = true;
            }
            if (!same(sig, f.signature)) {
                f.signature = sig;
                changed = true;
            }
        }
        return changed;
    }

    private static boolean rewriteMethodDescs(List<MethodNode> methods, String from, String to) {
        if (methods == null) {
            return false;
        }
        boolean changed = false;
        for (MethodNode m : methods) {
            // For USER_INPUT a descriptor such as (Lmezz/jei/gui/input/UserInput;)Z becomes
            // (Lmezz/jei/common/input/UserInput;)Z. Method names stay as they are.
            String desc = swap(m.desc, from, to);
            String sig = swap(m.signature, from, to);
            if (!same(desc, m.desc)) {
                m.desc = desc;
                changed = true;
            }
            if (!same(sig, m.signature)) {
                m.signature = sig;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Walks local variable entries, catch types and then instruction operands. Without an
     * instruction list, it returns whatever the first two passes found.
     */
    private static boolean rewriteMethod(MethodNode m, String from, String to) {
        boolean changed = false;
        if (m.localVariables != null) {
            for (LocalVariableNode l : m.localVariables) {
                String desc = swap(l.desc, from, to);
                String sig = swap(l.signature, from, to);
                if (!same(desc, l.desc)) {
                    l.desc = desc;
                    changed = true;
                }
                if (!same(sig, l.signature)) {
                    l.signature = sig;
                    changed = true;
                }
            }
        }
        if (m.tryCatchBlocks != null) {
            for (TryCatchBlockNode t : m.tryCatchBlocks) {
                // Catch types are internal names, so a handler catching a renamed class follows
                // it. A null type, used for catch-all handlers, stays null through swap.
                String type = swap(t.type, from, to);
                if (!same(type, t.type)) {
                    t.type = type;
                    changed = true;
                }
            }
        }
        if (m.instructions == null) {
            return changed;
        }
        // Only operands that carry type names are touched: method and field owners and
        // descriptors, invokedynamic descriptors and bootstrap arguments, the type operands of
        // NEW, ANEWARRAY, CHECKCAST and INSTANCEOF, frame entries and LDC Type constants. Method
        // and field names are never renamed here.
        for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode mi) {
                changed |= rewriteOwnerAndDesc(mi, from, to);
            } else if (insn instanceof FieldInsnNode fi) {
                String owner = swap(fi.owner, from, to);
                String desc = swap(fi.desc, from, to);
                if (!same(owner, fi.owner)) {
                    fi.owner = owner;
                    changed = true;
                }
                if (!same(desc, fi.desc)) {
                    fi.desc = desc;
                    changed = true;
                }
            } else if (insn instanceof InvokeDynamicInsnNode id) {
                String desc = swap(id.desc, from, to);
                if (!same(desc, id.desc)) {
                    id.desc = desc;
                    changed = true;
                }
                changed |= rewriteBootstrapArgs(id, from, to);
            } else if (insn instanceof TypeInsnNode ti) {
                String desc = swap(ti.desc, from, to);
                if (!same(desc, ti.desc)) {
                    ti.desc = desc;
                    changed = true;
                }
            } else if (insn instanceof FrameNode fr) {
                // Frame entries are internal names for reference types. Primitive entries are
                // Integer codes, whose text cannot contain a slash-separated class name.
                changed |= rewriteFrameList(fr.local, from, to);
                changed |= rewriteFrameList(fr.stack, from, to);
            } else if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Type t) {
                String desc = swap(t.getDescriptor(), from, to);
                if (!same(desc, t.getDescriptor())) {
                    // Type is immutable, so a new constant is built from the swapped descriptor;
                    // this also covers method-type constants.
                    ldc.cst = Type.getType(desc);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * The method name is kept; only the owner class and the descriptor are swapped.
     */
    private static boolean rewriteOwnerAndDesc(MethodInsnNode mi, String from, String to) {
        boolean changed = false;
        String owner = swap(mi.owner, from, to);
        String desc = swap(mi.desc, from, to);
        if (!same(owner, mi.owner)) {
            mi.owner = owner;
            changed = true;
        }
        if (!same(desc, mi.desc)) {
            mi.desc = desc;
            changed = true;
        }
        return changed;
    }

    /**
     * Lambda call sites carry Type method types and Handle references to the implementing method
     * among their bootstrap arguments, and both can name renamed types. Other argument kinds, such
     * as strings and numbers, are left alone.
     */
    private static boolean rewriteBootstrapArgs(InvokeDynamicInsnNode id, String from, String to) {
        Object[] args = id.bsmArgs;
        if (args == null) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Type t) {
                String desc = swap(t.getDescriptor(), from, to);
                if (!same(desc, t.getDescriptor())) {
                    args[i] = Type.getType(desc);
                    changed = true;
                }
            } else if (arg instanceof Handle h) {
                String owner = swap(h.getOwner(), from, to);
                String desc = swap(h.getDesc(), from, to);
                if (!same(owner, h.getOwner()) || !same(desc, h.getDesc())) {
                    // Handle is immutable, so a new one keeps the tag, name and interface flag and
                    // takes the swapped owner and descriptor.
                    args[i] = new Handle(h.getTag(), owner, h.getName(), desc, h.isInterface());
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Each non-null entry is compared by its text, and only entries whose text contains from are
     * replaced, always with a String. Null entries are skipped.
     */
    private static boolean rewriteFrameList(List<Object> list, String from, String to) {
        if (list == null) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item == null) {
                continue;
            }
            String str = String.valueOf(item);
            String swapped = swap(str, from, to);
            if (!same(swapped, str)) {
                list.set(i, swapped);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * A null list, meaning no annotations of that visibility, counts as no change.
     */
    private static boolean rewriteAnnotationList(
            List<AnnotationNode> list, String from, String to) {
        if (list == null) {
            return false;
        }
        boolean changed = false;
        for (AnnotationNode a : list) {
            changed |= rewriteAnnotation(a, from, to);
        }
        return changed;
    }

    private static boolean rewriteAnnotation(AnnotationNode node, String from, String to) {
        if (node == null || node.values == null) {
            return false;
        }
        return rewriteAnnoValues(node.values, from, to);
    }

    /**
     * Annotation values come as one flat list of name, value, name, value. Nested annotations and
     * arrays, which ASM holds as Lists, are walked recursively, and any String in the list, name
     * or value, is swapped in place. Other value kinds are left as they are.
     */
    private static boolean rewriteAnnoValues(List<?> values, String from, String to) {
        boolean changed = false;
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            if (v instanceof AnnotationNode a) {
                changed |= rewriteAnnotation(a, from, to);
            } else if (v instanceof List<?> list) {
                changed |= rewriteAnnoValues(list, from, to);
            } else if (v instanceof String str) {
                String swapped = swap(str, from, to);
                if (!same(swapped, str)) {
                    // values is typed List<?>, so it is cast to set the swapped element at the
                    // same index.
                    @SuppressWarnings("unchecked")
                    List<Object> mutable = (List<Object>) values;
                    mutable.set(i, swapped);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Renames invokedynamic call sites named isMouseOver whose descriptor mentions MOUSE_OVER_NOW
     * to containsMouse; other sites with that name are left alone. For a LambdaMetafactory call
     * site, that name is the functional-interface method being implemented.
     */
    private static boolean renameMouseOverIndy(ClassNode n) {
        boolean changed = false;
        for (MethodNode m : n.methods) {
            if (m.instructions == null) {
                continue;
            }
            for (AbstractInsnNode insn = m.instructions.getFirst();
                    insn != null; insn = insn.getNext()) {
                if (insn instanceof InvokeDynamicInsnNode id
                        && "isMouseOver".equals(id.name)
                        && id.desc != null
                        && id.desc.contains(MOUSE_OVER_NOW)) {
                    id.name = "containsMouse";
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Removes the first occurrence of the name and returns true only when it was present; a null
     * interface list gives false.
     */
    private static boolean stripInterface(ClassNode n, String internalName) {
        if (n.interfaces == null) {
            return false;
        }
        return n.interfaces.remove(internalName);
    }

    /**
     * Despite its name, this renames only fields: the declaration with that name and every field
     * instruction using that name, whatever its owner or descriptor. Method names and annotation
     * strings that mention the field stay the same.
     */
    private static void renameMember(ClassNode n, String from, String to) {
        for (FieldNode field : n.fields) {
            if (from.equals(field.name)) {
                field.name = to;
            }
        }
        for (MethodNode method : n.methods) {
            if (method.instructions == null) {
                continue;
            }
            for (AbstractInsnNode insn = method.instructions.getFirst();
                    insn != null; insn = insn.getNext()) {
                if (insn instanceof FieldInsnNode fi && from.equals(fi.name)) {
                    fi.name = to;
                }
            }
        }
    }

    /**
     * Repoints the creative-tab draw injector from draw to drawForeground by editing the method
     * selector in every visible annotation on jeiPlusPlus$drawCreativeTabs. Only selectors exactly
     * equal to "draw" change, so a selector with a descriptor attached is left alone. Returns
     * false when the method or its annotations are missing.
     */
    private static boolean retargetDrawInject(ClassNode n) {
        MethodNode m = findMethod(n, "jeiPlusPlus$drawCreativeTabs");
        if (m == null || m.visibleAnnotations == null) {
            return false;
        }
        boolean changed = false;
        for (AnnotationNode annotation : m.visibleAnnotations) {
            if (annotation.values == null) {
                continue;
            }
            List<Object> values = annotation.values;
            // Pairs are read two at a time, and the bound stops before a trailing key that has no
            // value.
            for (int i = 0; i < values.size() - 1; i += 2) {
                if (!"method".equals(String.valueOf(values.get(i)))) {
                    continue;
                }
                Object selectors = values.get(i + 1);
                // The selector may be stored as an array, which ASM keeps as a List, or as a
                // single value.
                if (selectors instanceof List<?> list) {
                    for (int j = 0; j < list.size(); j++) {
                        if ("draw".equals(String.valueOf(list.get(j)))) {
                            @SuppressWarnings("unchecked")
                            List<Object> mutable = (List<Object>) list;
                            mutable.set(j, "drawForeground");
                            changed = true;
                        }
                    }
                } else if ("draw".equals(String.valueOf(selectors))) {
                    values.set(i + 1, "drawForeground");
                    changed = true;
                }
            }
        }
        if (changed) {
            LOGGER.info("JEI Async: JEI++ ingredient grid draw is drawForeground in {}", n.name);
        }
        return changed;
    }

    private static void setInject(MethodNode method, String targetMethod, String location) {
        if (method.visibleAnnotations == null) {
            return;
        }
        for (AnnotationNode annotation : method.visibleAnnotations) {
            if (!"Lorg/spongepowered/asm/mixin/injection/Inject;".equals(annotation.desc)
                    || annotation.values == null) {
                continue;
            }
            List<Object> values = annotation.values;
            for (int i = 0; i < values.size() - 1; i += 2) {
                String key = String.valueOf(values.get(i));
                if ("method".equals(key)) {
                    Object names = values.get(i + 1);
                    if (names instanceof List<?> list) {
                        for (int j = 0; j < list.size(); j++) {
                            @SuppressWarnings("unchecked")
                            List<Object> mutable = (List<Object>) list;
                            // Every element is overwritten, so a list with two selectors ends up
                            // naming targetMethod twice.
                            mutable.set(j, targetMethod);
                        }
                    } else {
                        values.set(i + 1, targetMethod);
                    }
                } else if ("at".equals(key)) {
                    // at may hold one @At or an array of them; atList turns both into a list.
                    for (AnnotationNode at : atList(values.get(i + 1))) {
                        if (at.values == null) {
                            continue;
                        }
                        List<Object> atValues = at.values;
                        for (int j = 0; j < atValues.size() - 1; j += 2) {
                            if ("value".equals(String.valueOf(atValues.get(j)))) {
                                atValues.set(j + 1, location);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A single annotation gives an immutable one-element list, and anything that is neither an
     * annotation nor a list gives an empty list. A list gives a new list holding only its
     * AnnotationNode items.
     */
    private static List<AnnotationNode> atList(Object value) {
        if (value instanceof AnnotationNode annotation) {
            return List.of(annotation);
        }
        if (value instanceof List<?> list) {
            List<AnnotationNode> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof AnnotationNode annotation) {
                    result.add(annotation);
                }
            }
            return result;
        }
        return List.of();
    }

    // -- method stubs --------------------------------------------------------

    private static boolean stubReturn(ClassNode n, String name) {
        // Gives the named method a body of a single RETURN, which fits only void methods. Returns
        // false when no method has that name.
        MethodNode m = findMethod(n, name);
        if (m == null) {
            return false;
        }
        InsnList il = new InsnList();
        il.add(new InsnNode(Opcodes.RETURN));
        replaceMethodBody(m, il);
        // Nothing is pushed. maxLocals is raised to at least 1 but never lowered, because the
        // parameters still occupy their slots.
        m.maxStack = 0;
        if (m.maxLocals < 1) {
            m.maxLocals = 1;
        }
        return true;
    }

    /**
     * Makes the named method return its local in slot argument unchanged. ALOAD and ARETURN are
     * used, so that slot has to hold a reference; in an instance method, slot 1 is the first
     * parameter.
     */
    private static boolean stubReturnArgument(ClassNode n, String name, int argument) {
        MethodNode m = findMethod(n, name);
        if (m == null) {
            return false;
        }
        InsnList il = new InsnList();
        il.add(new VarInsnNode(Opcodes.ALOAD, argument));
        il.add(new InsnNode(Opcodes.ARETURN));
        replaceMethodBody(m, il);
        m.maxStack = 1;
        // maxLocals has to reach past the loaded slot: argument 1 needs at least 2.
        if (m.maxLocals < argument + 1) {
            m.maxLocals = argument + 1;
        }
        return true;
    }

    /**
     * The body pushes 0 and returns it with IRETURN, which a boolean method reads as false.
     */
    private static boolean stubBooleanFalse(ClassNode n, String name) {
        MethodNode m = findMethod(n, name);
        if (m == null) {
            return false;
        }
        InsnList il = new InsnList();
        il.add(new InsnNode(Opcodes.ICONST_0));
        il.add(new InsnNode(Opcodes.IRETURN));
        replaceMethodBody(m, il);
        m.maxStack = 1;
        if (m.maxLocals < 1) {
            m.maxLocals = 1;
        }
        return true;
    }

    /**
     * The body returns a null reference, for methods whose result is an object or an array.
     */
    private static boolean stubNullReturn(ClassNode n, String name) {
        MethodNode m = findMethod(n, name);
        if (m == null) {
            return false;
        }
        InsnList il = new InsnList();
        il.add(new InsnNode(Opcodes.ACONST_NULL));
        il.add(new InsnNode(Opcodes.ARETURN));
        replaceMethodBody(m, il);
        m.maxStack = 1;
        if (m.maxLocals < 1) {
            m.maxLocals = 1;
        }
        return true;
    }

    /**
     * Picks the zero value for the declared return type. The Type sorts BOOLEAN through INT cover
     * boolean, char, byte, short and int, all returned with IRETURN; arrays and objects fall
     * through to the last branch and return null.
     */
    private static void stubByReturn(MethodNode m) {
        InsnList il = new InsnList();
        int sort = Type.getReturnType(m.desc).getSort();
        if (sort == Type.VOID) {
            il.add(new InsnNode(Opcodes.RETURN));
            m.maxStack = 0;
        } else if (sort >= Type.BOOLEAN && sort <= Type.INT) {
            il.add(new InsnNode(Opcodes.ICONST_0));
            il.add(new InsnNode(Opcodes.IRETURN));
            m.maxStack = 1;
        } else if (sort == Type.LONG) {
            il.add(new InsnNode(Opcodes.LCONST_0));
            il.add(new InsnNode(Opcodes.LRETURN));
            // long and double values take two stack slots, hence maxStack 2.
            m.maxStack = 2;
        } else if (sort == Type.FLOAT) {
            il.add(new InsnNode(Opcodes.FCONST_0));
            il.add(new InsnNode(Opcodes.FRETURN));
            m.maxStack = 1;
        } else if (sort == Type.DOUBLE) {
            il.add(new InsnNode(Opcodes.DCONST_0));
            il.add(new InsnNode(Opcodes.DRETURN));
            m.maxStack = 2;
        } else {
            il.add(new InsnNode(Opcodes.ACONST_NULL));
            il.add(new InsnNode(Opcodes.ARETURN));
            m.maxStack = 1;
        }
        replaceMethodBody(m, il);
        if (m.maxLocals < 1) {
            m.maxLocals = 1;
        }
    }

    private static void addPseudo(ClassNode n) {
        if (n.visibleAnnotations == null) {
            n.visibleAnnotations = new ArrayList<>();
        }
        for (AnnotationNode annotation : n.visibleAnnotations) {
            if ("Lorg/spongepowered/asm/mixin/Pseudo;".equals(annotation.desc)) {
                return;
            }
        }
        n.visibleAnnotations.add(new AnnotationNode("Lorg/spongepowered/asm/mixin/Pseudo;"));
    }

    /**
     * Try-catch blocks and local variables point at labels of the old body, so both are cleared.
     * The stack and locals limits are left to the caller.
     */
    private static void replaceMethodBody(MethodNode m, InsnList body) {
        m.instructions = body;
        if (m.tryCatchBlocks != null) {
            m.tryCatchBlocks.clear();
        }
        if (m.localVariables != null) {
            m.localVariables.clear();
        }
    }

    /**
     * Matches by name only and returns the first declared method with that name, whatever its
     * descriptor; null if there is none.
     */
    private static MethodNode findMethod(ClassNode n, String name) {
        for (MethodNode method : n.methods) {
            if (name.equals(method.name)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Replaces every occurrence of from. A null value, or one without from, comes back as the same
     * object, which same then reports as unchanged.
     */
    private static String swap(String value, String from, String to) {
        if (value == null || !value.contains(from)) {
            return value;
        }
        return value.replace(from, to);
    }

    /**
     * Null-safe equality, used to tell whether swap changed anything.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // -- frames --------------------------------------------------------------

    /**
     * Strips every frame, recomputes frames with {@code COMPUTE_FRAMES}
     * (treating every common superclass as {@code java/lang/Object}), and
     * copies the recomputed class back into the node.
     */
    private static void recomputeFrames(ClassNode n) {
        // Old frames are removed from the instruction lists before the writer computes new ones.
        stripFrames(n);
        // COMPUTE_FRAMES also computes max stack and max locals, so the values set by the stub and
        // body builders are replaced here. The default getCommonSuperClass loads both classes
        // through a class loader; this override loads none, so wherever two reference types merge
        // the frame records java/lang/Object.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return "java/lang/Object";
            }
        };
        n.accept(writer);
        ClassNode recomputed = new ClassNode();
        // Read with flags 0: frames come back compressed and debug information is kept.
        new ClassReader(writer.toByteArray()).accept(recomputed, 0);
        // The fields are copied into the caller's node rather than a new node being returned,
        // because apply works in place and its callers keep using the same ClassNode. Afterwards
        // the node's field and method lists are new objects.
        n.version = recomputed.version;
        n.access = recomputed.access;
        n.name = recomputed.name;
        n.signature = recomputed.signature;
        n.superName = recomputed.superName;
        n.interfaces = recomputed.interfaces;
        n.sourceFile = recomputed.sourceFile;
        n.sourceDebug = recomputed.sourceDebug;
        n.module = recomputed.module;
        n.outerClass = recomputed.outerClass;
        n.outerMethod = recomputed.outerMethod;
        n.outerMethodDesc = recomputed.outerMethodDesc;
        n.visibleAnnotations = recomputed.visibleAnnotations;
        n.invisibleAnnotations = recomputed.invisibleAnnotations;
        n.visibleTypeAnnotations = recomputed.visibleTypeAnnotations;
        n.invisibleTypeAnnotations = recomputed.invisibleTypeAnnotations;
        n.attrs = recomputed.attrs;
        n.innerClasses = recomputed.innerClasses;
        n.nestHostClass = recomputed.nestHostClass;
        n.nestMembers = recomputed.nestMembers;
        n.permittedSubclasses = recomputed.permittedSubclasses;
        n.recordComponents = recomputed.recordComponents;
        n.fields = recomputed.fields;
        n.methods = recomputed.methods;
    }

    /**
     * FrameNodes are removed through the iterator, so the instruction list stays linked while it
     * is walked.
     */
    private static void stripFrames(ClassNode n) {
        for (MethodNode m : n.methods) {
            if (m.instructions == null) {
                continue;
            }
            ListIterator<AbstractInsnNode> iterator = m.instructions.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() instanceof FrameNode) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Walks from the given class up through its superclasses, so a private field declared in a
     * parent is found. Returns null when no class in the chain declares the field.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Delegating loader: the wrapped loader builds the bytes, then rewrite changes them for listed
     * classes only. A ClassNotFoundException from the delegate propagates unchanged.
     */
    private static final class Hook implements ILaunchPluginService.ITransformerLoader {

        private final ILaunchPluginService.ITransformerLoader delegate;

        private Hook(ILaunchPluginService.ITransformerLoader delegate) {
            this.delegate = delegate;
        }

        @Override
        public byte[] buildTransformedClassNodeFor(String className) throws ClassNotFoundException {
            return rewrite(className, delegate.buildTransformedClassNodeFor(className));
        }
    }
}
