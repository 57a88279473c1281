/*
 * Runs game code on worker threads. Four workers fill and prune the f_41373_ map while building
 * creative tabs, and the tabs must build one at a time. The workers also run Forge's
 * EventSubclassTransformer with the platform class loader as their context loader.
 * BlockItemMapLock.LOCK must block both a writer and a reader of that map. Other tests check what
 * m_5456_ returns after a Forge registry replaces a block item under the same id, what
 * ItemStackHelper accepts, and that a tab which accepts a count-2 stack keeps what it had and
 * warns once.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import mezz.jei.common.platform.Services;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.EventSubclassTransformer;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/** Block/item maps, block items and creative tab contents built safely from worker threads. */
@ExtendWith(InGame.class)
class WorkerSafeItemsTest {

    static Item.Properties properties() {
        // A new Properties on each call, so no two items share one.
        return new Item.Properties();
    }

    @Test
    void workersFillTheBlockItemMapBuildTabsOneAtATimeAndSeeTheGame() throws Exception {
        InGame.client();
        // building counts the generators running right now and mostAtOnce keeps the peak, which
        // must stay 1 across four tabs on four threads.
        AtomicInteger building = new AtomicInteger();
        AtomicInteger mostAtOnce = new AtomicInteger();
        ClassNode event = new ClassNode();
        // A class node extending RecipesUpdatedEvent. Transforming it on a worker whose context
        // loader is the platform loader must still produce a result.
        event.superName = "net/minecraftforge/client/event/RecipesUpdatedEvent";
        ExecutorService workers = Executors.newFixedThreadPool(4);
        List<Future<List<BlockItem>>> done = new ArrayList<>();
        for (int w = 0; w < 4; w++) {
            CreativeModeTab tab = new CreativeModeTab(Component.m_237113_("Tab " + w), (parameters, output) -> {
                mostAtOnce.accumulateAndGet(building.incrementAndGet(), Math::max);
                // The 50 ms pause gives overlapping builds time to show up in the counter.
                sleep(50);
                output.accept(Items.f_42690_);
                building.decrementAndGet();
            });
            done.add(workers.submit(() -> {
                Thread.currentThread().setContextClassLoader(ClassLoader.getPlatformClassLoader());
                // After m_269498_ runs on the worker, the tab must show the one stack its
                // generator accepted.
                tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(false));
                assertEquals(1, tab.getDisplayItems().size());
                assertTrue(new EventSubclassTransformer().transform(event, Type.getObjectType("test/Updated")).isPresent());
                List<BlockItem> items = new ArrayList<>();
                // Each worker registers 2000 block items and reads every one back straight away,
                // then removes its first 1000, so the four workers write to the map concurrently.
                for (int i = 0; i < 2000; i++) {
                    BlockItem item = new BlockItem(new Block(), properties());
                    item.registerBlocks(Item.f_41373_, item);
                    assertSame(item, Item.m_41439_(item.m_40614_()));
                    items.add(item);
                }
                for (BlockItem item : items.subList(0, 1000)) {
                    item.removeFromBlockToItemMap(Item.f_41373_, item);
                }
                return items;
            }));
        }
        // items.get() rethrows any assertion that failed on a worker. For each worker, indices 0
        // to 999 must be gone and 1000 to 1999 present.
        for (Future<List<BlockItem>> items : done) {
            for (int i = 0; i < 2000; i++) {
                BlockItem item = items.get().get(i);
                assertSame(i < 1000 ? null : item, Item.f_41373_.get(item.m_40614_()));
            }
        }
        workers.shutdown();
        // Checked only after every future has completed, so every tab build has been counted.
        assertEquals(1, mostAtOnce.get());

        BlockItem late = new BlockItem(new Block(), properties());
        List<Thread> writerAndReader = List.of(new Thread(() -> late.registerBlocks(Item.f_41373_, late)),
                new Thread(() -> Item.m_41439_(late.m_40614_())));
        // While this thread holds the lock, both the writer and the reader must end up BLOCKED,
        // which shows that reads and writes of the map take this lock.
        synchronized (BlockItemMapLock.LOCK) {
            for (Thread thread : writerAndReader) {
                thread.start();
                // Spins until the thread blocks or dies; a thread that finishes without blocking
                // fails the next assertion.
                while (thread.isAlive() && thread.getState() != Thread.State.BLOCKED) {
                    Thread.onSpinWait();
                }
                assertEquals(Thread.State.BLOCKED, thread.getState());
            }
        }
        // Once the lock is released, the writer finishes and its entry can be read.
        writerAndReader.get(0).join();
        assertSame(late, Item.m_41439_(late.m_40614_()));
    }

    @Test
    void asItemFallsBackToTheSameIdAndAnswersTheReplacementThatJeiAccepts() throws Exception {
        InGame.client();
        Block lamp = new Block();
        BlockItem lampItem = new BlockItem(lamp, properties());
        ResourceLocation lampId = new ResourceLocation("test:lamp");
        ForgeRegistries.BLOCKS.register(lampId, lamp);
        ForgeRegistries.ITEMS.register(lampId, lampItem);
        lampItem.registerBlocks(Item.f_41373_, lampItem);
        // After the lamp is registered in both Forge registries and in the map, m_5456_ gives the
        // block item.
        assertSame(lampItem, lamp.m_5456_());

        Item replacement = new Item(properties());
        // Registering another item under the same id must make m_5456_ answer with the
        // replacement.
        ForgeRegistries.ITEMS.register(lampId, replacement);
        assertSame(replacement, lamp.m_5456_());
        ItemStackHelper jei = new ItemStackHelper(new SubtypeInterpreters(), Services.PLATFORM.getRegistry(Registries.f_256913_));
        // ItemStackHelper accepts a stack of the replaced item but refuses an item that was never
        // registered.
        assertTrue(jei.isIngredientOnServer(new ItemStack(lampItem)));
        assertFalse(jei.isIngredientOnServer(new ItemStack(new Item(properties()))));

        Block ore = new Block();
        Item oreItem = new Item(properties());
        // The same lookup for a block and an item registered under one id through the vanilla
        // Registry; a block that was never registered gets Items.f_41852_.
        Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation("test:ore"), ore);
        Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("test:ore"), oreItem);
        assertSame(oreItem, ore.m_5456_());
        assertSame(Items.f_41852_, new Block().m_5456_());
    }

    @Test
    void aTabRejectingAStackWarnsOnceAndKeepsWhatItHad() throws Exception {
        InGame.client();
        CreativeModeTab tab = new CreativeModeTab(Component.m_237113_("Odd Tab"), (parameters, output) -> {
            output.accept(Items.f_42690_);
            output.accept(new ItemStack(Items.f_42690_, 2));
        });
        // Built first on this thread and then again on a worker. Across both builds the contents
        // stay at one stack and the warning is logged exactly once.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(false));
        Thread worker = new Thread(() -> tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(true)));
        worker.start();
        worker.join();
        assertEquals(1, tab.getDisplayItems().size());
        assertEquals(1, InGame.count("JEI Async: creative tab \"Odd Tab\" accepted a stack whose count was not 1. Its contents stop there."));
    }

    static void sleep(long ms) {
        // Restores the interrupt flag instead of throwing, so the tab generator carries on.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
