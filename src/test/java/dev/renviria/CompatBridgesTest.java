/*
 * Checks the bytecode bridges and mixins that change classes from other mods: anvil enchant
 * logging and category reuse, affix levels, spell tag reuse and item classing, recipe type
 * registration under a lock, a stats category, a null check, and a search field reached through
 * reflection. Most tests call the patched class directly and check both its behavior and the log
 * line each bridge writes when it applies. The last test gives each bridge the real class with one
 * method or call renamed or retyped; the bridge must leave the bytes unchanged and log the warning
 * it is given.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renviria.compat.AnvilEnchantFormat;
import dev.renviria.compat.ArcaneRegistration;
import dev.renviria.compat.MekanismRecipeTypeLock;
import dev.shadowsoffire.apotheosis.adventure.AdventureEvents;
import dev.shadowsoffire.placebo.events.GetEnchantmentLevelEvent;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.jei.ArcaneAnvilJeiRecipe;
import io.redspace.ironsspellbooks.jei.JeiPlugin;
import me.paypur.tconjei.jei.MaterialStatsCategory;
import mekanism.client.jei.MekanismJEIRecipeType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.filter.FilterTextSource;
import mezz.jei.gui.input.GuiTextFieldFilter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.common.util.Lazy;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import t.tinkerswithenchants.events.AnvilEnchantHandler;
import t.tinkerswithenchants.util.TWEEnchantUtil;

/** The ASM bridges the mixin config plugin hands each marker mixin's target to, and the cache mixin beside them. */
@ExtendWith(InGame.class)
class CompatBridgesTest {

    /**
     * Builds a JDK proxy of one interface, with the handler answering every call.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(CompatBridgesTest.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Test
    void tinkersWithEnchantsReusesCategoriesAndSkipsNamesDuringAScan() throws Exception {
        InGame.client();
        // The item is never registered, which is why the debug lines print item.unregistered for
        // its name.
        ItemStack sword = new ItemStack(new Item(new Item.Properties().durability(250)));
        ItemStack book = new ItemStack(new Item(new Item.Properties()));
        // DEBUG level is needed so AnvilEnchantHandler writes the enchanting lines checked below.
        Configurator.setLevel("tinkerswithenchants", Level.DEBUG);
        // This call runs outside the cache, so it logs real names; the call inside logs empty
        // brackets.
        AnvilEnchantHandler.enchant(sword, book);
        AnvilEnchantCache.enter();
        try {
            TWEEnchantUtil.getCategories(sword);
            // While the cache is active, repeated calls return the same categories object.
            assertSame(TWEEnchantUtil.getCategories(sword), TWEEnchantUtil.getCategories(sword));
            AnvilEnchantHandler.enchant(sword, book);
        } finally {
            AnvilEnchantCache.exit();
        }
        // After exit, each call builds a new one, so nothing stays cached.
        assertNotSame(TWEEnchantUtil.getCategories(sword), TWEEnchantUtil.getCategories(sword));
        assertTrue(InGame.logged("JEI Async: anvil recipe registration skips tool names on enchant debug lines"));
        assertTrue(InGame.logged("Anvil enchanting [item.unregistered] with [item.unregistered]"));
        assertTrue(InGame.logged("Anvil enchanting [] with []"));
    }

    @Test
    void apotheosisSkipsStacksWithoutAffixData() throws Exception {
        InGame.client();
        Item pickaxe = new Item(new Item.Properties());
        Enchantment efficiency = new Enchantment(EnchantmentCategory.BREAKABLE, 5, false);
        Map<Enchantment, Integer> levels = new HashMap<>(Map.of(efficiency, 2));
        // The stack has no affix_data, so the event must keep the very same map object.
        GetEnchantmentLevelEvent plain = new GetEnchantmentLevelEvent(new ItemStack(pickaxe), levels);
        new AdventureEvents().enchLevels(plain);
        assertSame(levels, plain.getEnchantments());
        ItemStack affixed = new ItemStack(pickaxe);
        CompoundTag affixes = new CompoundTag();
        affixes.putInt("enchant_levels", 1);
        affixed.m_41784_().m_128365_("affix_data", affixes);
        // Both events share the same map. The affixed stack raises efficiency from 2 to 3, which
        // also shows that the plain event above did not add to it.
        GetEnchantmentLevelEvent rich = new GetEnchantmentLevelEvent(affixed, levels);
        new AdventureEvents().enchLevels(rich);
        assertEquals(3, rich.getEnchantments().get(efficiency));
    }

    @Test
    void ironsSpellsReusesSpellTagsAndClassifiesRepresentativeStacks() throws Exception {
        InGame.client();
        AbstractSpell fireball = new AbstractSpell("fireball");
        ArcaneAnvilJeiRecipe first = new ArcaneAnvilJeiRecipe(fireball, 3);
        ArcaneAnvilJeiRecipe second = new ArcaneAnvilJeiRecipe(fireball, 3);
        // Two recipes for the same spell and level get equal scroll and ring tags.
        assertEquals(first.scroll.m_41783_(), second.scroll.m_41783_());
        assertEquals(first.ring.m_41783_(), second.ring.m_41783_());
        assertTrue(InGame.logged("JEI Async: arcane anvil reuses the spell tag for each spell and level"));

        // Registered under the irons_spellbooks namespace, so the finder treats these as a staff
        // and a scroll.
        Item staff = Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("irons_spellbooks:staff"),
                new Item(new Item.Properties().durability(500)));
        Item scroll = Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("irons_spellbooks:scroll"),
                new Item(new Item.Properties()));
        List<ItemStack> all = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ItemStack worn = new ItemStack(staff);
            // The three staff stacks differ only by m_41721_ (0, 10, 20), and the scrolls by level
            // (1 to 3); the finder must keep one of each.
            worn.m_41721_(i * 10);
            ItemStack spell = new ItemStack(scroll);
            ISpellContainer.createScrollContainer(fireball, i + 1, spell);
            all.add(worn);
            all.add(spell);
        }
        JeiPlugin.ItemFinder finder = new JeiPlugin.ItemFinder(proxy(IIngredientManager.class, (p, method, args) -> all));
        assertEquals(1, finder.imbuable.stream().filter(stack -> stack.m_150930_(staff)).count());
        assertEquals(1, finder.scrolls.size());
    }

    @Test
    void mekanismTypesCreatedOnManyThreadsAreAllKnown() throws Exception {
        InGame.client();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> done = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            String prefix = "t" + t + "_";
            // Each thread builds 2000 types with uids no other thread uses; all 8000 must be found
            // afterwards.
            done.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    ResourceLocation uid = new ResourceLocation("mekanism", prefix + i);
                    new MekanismJEIRecipeType<>(Lazy.of(() -> uid), Object.class);
                }
            }));
        }
        for (Future<?> future : done) {
            future.get();
        }
        pool.shutdown();
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < 2000; i++) {
                assertNotNull(MekanismJEIRecipeType.findType(new ResourceLocation("mekanism", "t" + t + "_" + i)));
            }
        }
        assertTrue(InGame.logged("JEI Async: Mekanism JEI recipe types register under one lock"));
    }

    @Test
    void tinkersJewelryCategoryExtendsTconjeiMaterialStats() throws Exception {
        InGame.client();
        // Records the two int arguments of the helper call made while the category is built; the
        // returned drawable answers every call with null.
        int[] asked = new int[2];
        IGuiHelper guiHelper = proxy(IGuiHelper.class, (p, method, args) -> {
            asked[0] = (Integer) args[0];
            asked[1] = (Integer) args[1];
            return proxy(IDrawableStatic.class, (d, m, a) -> null);
        });
        // Loaded by name and built through reflection, with a proxy helper passed in.
        Object jewelry = Class.forName("com.oooooohmy.tinkers_jewelry_ex.jei.JewelryStatsCategory")
                .getConstructor(IGuiHelper.class).newInstance(guiHelper);
        assertNotNull(assertInstanceOf(MaterialStatsCategory.class, jewelry).getBackground());
        // The two recorded arguments must be 178 and 200.
        assertArrayEquals(new int[] {178, 200}, asked);
    }

    @Test
    void pluginBuiltForTheVoidCheckNotNullRuns() throws Throwable {
        InGame.client();
        // COMPUTE_MAXS recomputes stack and locals, so visitMaxs(0, 0) works as a placeholder.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // The class sits in this test's package, because Lookup.defineClass only defines classes
        // in the lookup class's package.
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "dev/renviria/LegacyJeiPlugin", null, "java/lang/Object", null);
        MethodVisitor check = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "check", "(Ljava/lang/Object;)V", null, null);
        check.visitVarInsn(Opcodes.ALOAD, 0);
        check.visitLdcInsn("registration");
        // The call uses a void checkNotNull descriptor on ErrorUtil; it can only run because
        // ErrorUtilMixin was applied.
        check.visitMethodInsn(Opcodes.INVOKESTATIC, "mezz/jei/common/util/ErrorUtil", "checkNotNull",
                "(Ljava/lang/Object;Ljava/lang/String;)V", false);
        check.visitInsn(Opcodes.RETURN);
        check.visitMaxs(0, 0);
        Method plugin = MethodHandles.lookup().defineClass(writer.toByteArray()).getMethod("check", Object.class);
        plugin.invoke(null, "registration");
        assertTrue(MixinApplied.isApplied("load.ErrorUtilMixin"));
        // A null argument must throw, with a message built from the name passed in.
        InvocationTargetException missing = assertThrows(InvocationTargetException.class, () -> plugin.invoke(null, (Object) null));
        assertEquals("registration must not be null.", missing.getCause().getMessage());
    }

    @Test
    void searchFieldAnswersToItsUnmappedNames() throws Exception {
        InGame.client();
        FilterTextSource source = new FilterTextSource();
        GuiTextFieldFilter field = new GuiTextFieldFilter(source);
        // Reached through reflection by these names, so the test fails if the field no longer
        // answers to them.
        GuiTextFieldFilter.class.getMethod("setValue", String.class).invoke(field, "iron");
        GuiTextFieldFilter.class.getMethod("setFocused", boolean.class).invoke(field, true);
        assertEquals("iron", source.getFilterText());
    }

    /**
     * Reads the named class's bytes from the classpath, reshapes them with change, serializes,
     * runs the bridge on the node, and requires byte-identical output plus the given warning in
     * the log.
     */
    private static void assertLeftAlone(String className, Consumer<ClassNode> change, Consumer<ClassNode> bridge,
            String warning) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = CompatBridgesTest.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        change.accept(node);
        byte[] before = bytes(node);
        bridge.accept(node);
        assertArrayEquals(before, bytes(node), className);
        assertTrue(InGame.logged("JEI Async: " + warning), warning);
    }

    private static byte[] bytes(ClassNode node) {
        // Flag 0 means no frames or maxes are recomputed, so two serializations of an unchanged
        // node give the same bytes.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    private static Consumer<ClassNode> renameCalls(String from, String to) {
        // Renames every method call instruction with this name, in every method of the class.
        return node -> node.methods.forEach(method -> method.instructions.forEach(insn -> {
            if (insn instanceof MethodInsnNode call && call.name.equals(from)) {
                call.name = to;
            }
        }));
    }

    private static Consumer<ClassNode> renameMethod(String from, String to) {
        // Renames method declarations only; calls to them are left as they are.
        return node -> node.methods.stream().filter(method -> method.name.equals(from)).forEach(method -> method.name = to);
    }

    @Test
    void bridgesWarnAndLeaveAClassOfAnotherShapeAlone() throws Exception {
        InGame.client();
        // Each case breaks one thing a bridge looks for: a renamed method, renamed calls, or a
        // changed descriptor.
        assertLeftAlone("dev.shadowsoffire.apotheosis.adventure.AdventureEvents", renameMethod("enchLevels", "onEnchLevels"),
                ArcaneRegistration::prepare, "affix level check left unchanged; enchLevels changed shape");
        assertLeftAlone("io.redspace.ironsspellbooks.jei.ArcaneAnvilJeiRecipe",
                renameCalls("createScrollContainer", "createScroll").andThen(renameCalls("set", "write")),
                ArcaneRegistration::prepare, "arcane anvil tag reuse found 0 scroll calls and 0 affinity calls");
        assertLeftAlone("io.redspace.ironsspellbooks.jei.JeiPlugin$ItemFinder", renameCalls("getAllItemStacks", "getAllIngredients"),
                ArcaneRegistration::prepare, "item classify skipped; getAllItemStacks was not in the finder");
        // Replaces IIngredientManager with IJeiRuntime in every method descriptor of the finder.
        assertLeftAlone("io.redspace.ironsspellbooks.jei.JeiPlugin$ItemFinder",
                node -> node.methods.forEach(method -> method.desc = method.desc.replace("IIngredientManager", "IJeiRuntime")),
                ArcaneRegistration::prepare, "item classify skipped; the Iron's Spells finder changed shape");
        assertLeftAlone("t.tinkerswithenchants.events.AnvilEnchantHandler", renameCalls("m_41611_", "m_41786_"),
                AnvilEnchantFormat::prepare, "anvil enchant name skip found 0 display-name calls");
        assertLeftAlone("mekanism.client.jei.MekanismJEIRecipeType", renameMethod("findType", "byUid"),
                MekanismRecipeTypeLock::apply, "Mekanism recipe type lock skipped; the class shape changed");
    }
}
