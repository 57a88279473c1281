/*
 * Checks behaviour the mod injects into other mods' classes by calling each class directly and
 * testing what it returns or logs. Every test starts the client through InGame first. Recipe
 * plugins run against a proxy registration that records, per recipe type, the list each call
 * passes. Items are registered straight into the built-in item registry so that code reading the
 * registry finds them.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import capsule.items.CapsuleItems;
import capsule.plugins.jei.CapsulePlugin;
import com.buuz135.industrial.block.generator.mycelial.CulinaryGeneratorType;
import com.kozhi.suffocation.components.MultiBlock;
import com.misanthropy.fastchunkgen.fixes.worldgen.threading_issues.common.CheckedThreadLocalRandom;
import com.ninni.spawn.server.item.SpawnArmorMaterial;
import committee.nova.mods.avaritia.init.compat.jei.AvaritiaJeiPlugin;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.common.Internal;
import net.mehvahdjukaar.jeed.common.EffectWindowEntry;
import net.mehvahdjukaar.supplementaries.common.items.crafting.SpecialRecipeDisplays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The injecting mixins: each other mod's stand-in shows its fix in what it returns or logs. */
@ExtendWith(InGame.class)
class OtherModFixesTest {

    /**
     * Only an id is carried; type and serializer return null, and the Avaritia test depends only
     * on which ids are present.
     */
    private record SyncedRecipe(ResourceLocation m_6423_) implements Recipe<Container> {
        @Override
        public RecipeType<?> getType() {
            return null;
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return null;
        }
    }

    /** What the plugin adds, by JEI recipe type. */
    private static Map<Object, List<?>> registerRecipes(IModPlugin plugin) {
        // The proxy treats every call as a key plus a list: args[0] is the recipe type and args[1]
        // the recipes. A second call with the same type replaces the earlier list.
        Map<Object, List<?>> added = new HashMap<>();
        plugin.registerRecipes((IRecipeRegistration) Proxy.newProxyInstance(OtherModFixesTest.class.getClassLoader(),
                new Class<?>[] {IRecipeRegistration.class}, (proxy, method, args) -> added.put(args[0], (List<?>) args[1])));
        return added;
    }

    /**
     * Returns the very item it registered, so tests can compare registry-built results against it
     * by identity.
     */
    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation(id), item);
    }

    @Test
    void avaritiaRegistersFromRestoredSyncedRecipes() throws Exception {
        Minecraft client = InGame.client();
        RecipeManager manager = new RecipeManager();
        // The client's level is built on a packet listener that holds this manager, tying the
        // manager to the client for this test.
        client.f_91073_ = new ClientLevel(new ClientPacketListener(manager), null);
        List<Recipe<?>> synced = List.of(new SyncedRecipe(new ResourceLocation("avaritia:infinity_sword")),
                new SyncedRecipe(new ResourceLocation("avaritia:neutron_collector")),
                new SyncedRecipe(new ResourceLocation("minecraft:stick")));
        // JEI's synced list holds three recipes (two under avaritia and one stick), while m_44024_
        // is given only the stick. Getting 2 EXTREME recipes, plus the log of 3 restored, shows
        // the synced list was put back before the plugin registered.
        Internal.setClientSyncedRecipes(synced);
        manager.m_44024_(synced.subList(2, 3));
        assertEquals(2, registerRecipes(new AvaritiaJeiPlugin()).get(AvaritiaJeiPlugin.EXTREME).size());
        assertTrue(InGame.logged("JEI Async: restoring 3 synced recipes before plugin registration"));
    }

    @Test
    void capsuleSkipsUpgradeRecipesWithoutItsItem() throws Exception {
        InGame.client();
        // With no upgraded capsule, the registration map stays empty, meaning no addRecipes call
        // was made at all.
        CapsuleItems.upgradedCapsule = null;
        assertTrue(registerRecipes(new CapsulePlugin()).isEmpty());
        assertTrue(InGame.logged("JEI Async: capsule has no upgrade item, so upgrade recipes are skipped"));
        // Once the item exists, three recipes are registered under CapsulePlugin.UPGRADE.
        CapsuleItems.upgradedCapsule = new Item(new Item.Properties());
        assertEquals(3, registerRecipes(new CapsulePlugin()).get(CapsulePlugin.UPGRADE).size());
    }

    @Test
    void fastChunkGenRandomReportsOnlyOffJeiThreads() throws Exception {
        InGame.client();
        CheckedThreadLocalRandom random = new CheckedThreadLocalRandom(42);
        // Each use runs on a new thread with that name and is joined before the next. Only the use
        // from the thread not named JEI Async is expected in the log.
        for (String name : List.of("JEI Async worker-1", "Chunk worker-1")) {
            Thread thread = new Thread(() -> random.nextInt(16), name);
            thread.start();
            thread.join();
        }
        assertFalse(InGame.logged("Random owned by Render thread used from JEI Async worker-1"));
        assertTrue(InGame.logged("Random owned by Render thread used from Chunk worker-1"));
    }

    @Test
    void suffocationConduitFrameWithoutLevelIsNone() throws Exception {
        InGame.client();
        BlockState frame = new BlockState();
        BlockPos center = new BlockPos(0, 64, 0);
        // With null as the block lookup the check returns false. With a lookup that gives the
        // frame state everywhere, the same position, 2 east and 2 up from the centre, counts as a
        // frame.
        assertFalse(new MultiBlock().isConduitFrame(frame, null, new BlockPos(2, 66, 0), center));
        assertTrue(new MultiBlock().isConduitFrame(frame, pos -> frame, new BlockPos(2, 66, 0), center));
    }

    @Test
    void culinaryGeneratorGivesNothingForNonFood() throws Exception {
        InGame.client();
        Item bread = new Item(new Item.Properties().food(new FoodProperties(5, 0.6f, List.of())));
        // An item without food properties gives Pair.of(0, 0). The bread, with nutrition 5 and
        // saturation 0.6, gives (100, 96).
        assertEquals(Pair.of(0, 0), new CulinaryGeneratorType().calculate(new ItemStack(new Item(new Item.Properties()))));
        assertEquals(Pair.of(100, 96), new CulinaryGeneratorType().calculate(new ItemStack(bread)));
    }

    @Test
    void jeedLeavesOutFoodWithUnreadableEffects() throws Exception {
        InGame.client();
        // Asking this supplier for its effect throws, so no food that carries it can have its
        // effects read.
        Supplier<MobEffectInstance> unregistered = () -> {
            throw new IllegalStateException("Registry Object not present: somemod:dizzy");
        };
        Item apple = register("jeed_test:apple", new Item(new Item.Properties().food(new FoodProperties(
                List.of(Pair.of(() -> new MobEffectInstance("regeneration", 100), 1f))))));
        register("jeed_test:stew", new Item(new Item.Properties().food(new FoodProperties(List.of(Pair.of(unregistered, 1f))))));
        // Both foods are in the registry, yet the built cache holds only the apple. The stew is
        // left out and logged, and the build still completes.
        List<EffectWindowEntry> cache = EffectWindowEntry.buildStaticCache();
        assertEquals(List.of(apple), cache.stream().map(entry -> entry.food().m_41720_()).toList());
        assertTrue(InGame.logged("JEI Async: a food effect id is not registered, so that food is left out of JEED"));
    }

    @Test
    void sackColoringUsesEmptyStacksForAMissingSack() throws Exception {
        InGame.client();
        // Three outputs are expected, and every one must pass m_41619_.
        List<ItemStack> outputs = SpecialRecipeDisplays.makeSackColoringRecipes();
        assertEquals(3, outputs.size());
        assertTrue(outputs.stream().allMatch(ItemStack::m_41619_));
    }

    @Test
    void spawnMaterialWithoutRepairTagRepairsWithNothing() throws Exception {
        InGame.client();
        // A null repair tag yields the shared Ingredient.f_43901_ instance itself. A real tag with
        // the same id as a registered item must accept a stack of that item.
        assertSame(Ingredient.f_43901_, new SpawnArmorMaterial(null).m_6230_());
        Item scale = register("spawn:angler_fish_scale", new Item(new Item.Properties()));
        TagKey<Item> tag = TagKey.create(Registries.f_256913_, new ResourceLocation("spawn:angler_fish_scale"));
        assertTrue(new SpawnArmorMaterial(tag).m_6230_().test(new ItemStack(scale)));
    }
}
