package dev.renviria.mixin.collect;

import dev.renviria.AnvilEnchantCache;
import dev.renviria.AnvilResult;
import dev.renviria.MixinApplied;
import dev.renviria.PlainStacks;
import dev.renviria.mixin.nbt.ItemStackTagAccess;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.library.plugins.vanilla.anvil.AnvilRecipeMaker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Overwrites JEI's {@code AnvilRecipeMaker#getAnvilOutput} and
 * {@code #getEnchantedIngredients} so anvil results are computed by
 * {@link AnvilResult#combine} instead of through an anvil menu.
 *
 * <p>While {@link PlainStacks} is active, book outputs for untagged inputs share
 * one output compound per book. The whole anvil scan is wrapped so the caches it
 * uses are entered and cleared around it.
 */
@Mixin(value = AnvilRecipeMaker.class, remap = false)
public class AnvilRecipeMakerMixin {
    /**
     * This is a volatile check-then-set. It only keeps the log lines below from repeating on later
     * calls.
     */
    @Unique
    private static volatile boolean renviria$marked;

    /**
     * Per book, the output compound of the first untagged input combined with it;
     * reused for later untagged inputs with the same book during one scan.
     */
    @Unique
    private static final ThreadLocal<IdentityHashMap<ItemStack, CompoundTag>> renviria$bookOutputTags =
            ThreadLocal.withInitial(IdentityHashMap::new);

    @Overwrite
    private ItemStack getAnvilOutput(ItemStack input1, ItemStack input2) {
        renviria$mark();
        return AnvilResult.combine(input1, input2);
    }

    @Overwrite
    private List<ItemStack> getEnchantedIngredients(ItemStack input, List<ItemStack> enchantedBooks) {
        renviria$mark();
        List<ItemStack> outputs = new ArrayList<>(enchantedBooks.size());
        // outside a scan every book is combined on its own
        if (!PlainStacks.active()) {
            for (ItemStack book : enchantedBooks) {
                ItemStack output = getAnvilOutput(input, book);
                if (!output.m_41619_()) outputs.add(output);
            }
            return outputs;
        }
        // The cache is keyed by book alone. It is only valid when the input adds no tag of its own
        // to the output.
        boolean plainInput = renviria$hasEmptyTag(input);
        IdentityHashMap<ItemStack, CompoundTag> bookTags = renviria$bookOutputTags.get();
        for (ItemStack book : enchantedBooks) {
            ItemStack output;
            // For a tagged input, shared is always null, so every book goes through
            // getAnvilOutput.
            CompoundTag shared = plainInput ? bookTags.get(book) : null;
            if (shared != null) {
                // reuse the compound an earlier plain input produced with this book
                output = new ItemStack(input.m_41720_(), input.m_41613_());
                ((ItemStackTagAccess) (Object) output).renviria$setTag(shared);
            } else {
                output = getAnvilOutput(input, book);
                if (output.m_41619_()) continue;
                if (plainInput) {
                    // only a tag holding nothing but the book's changes is shared
                    CompoundTag tag = ((ItemStackTagAccess) (Object) output).renviria$getTag();
                    // A tag with any key besides Enchantments and RepairCost is never cached. For
                    // example, Enchantments plus RepairCost plus display gives size 3 and is
                    // rejected.
                    if (tag != null && renviria$isPlainOverlay(tag)) {
                        // The first compound stored for a book stays; later ones are not recorded.
                        bookTags.putIfAbsent(book, tag);
                    }
                }
            }
            outputs.add(output);
        }
        return outputs;
    }

    @Redirect(
            method = "getAnvilRecipes(Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;Lmezz/jei/api/runtime/IIngredientManager;Lnet/minecraft/world/inventory/AnvilMenu;)Ljava/util/List;",
            at = @At(value = "INVOKE", target = "Lmezz/jei/library/plugins/vanilla/anvil/AnvilRecipeMaker;getAnvilRecipes()Ljava/util/List;"))
    private static List<IJeiAnvilRecipe> renviria$scanWithCategoryCache(AnvilRecipeMaker maker) {
        renviria$mark();
        // The finally block runs even when getAnvilRecipes throws. This keeps scan state from
        // carrying into the next scan on this thread.
        AnvilEnchantCache.enter();
        PlainStacks.enter();
        try {
            return maker.getAnvilRecipes();
        } finally {
            AnvilEnchantCache.exit();
            PlainStacks.exit();
            // The map is cleared, not removed, so the thread keeps reusing the same instance.
            renviria$bookOutputTags.get().clear();
            AnvilResult.clearScanCaches();
        }
    }

    /** True when the stack has no custom tag or an explicitly empty one. */
    @Unique
    private static boolean renviria$hasEmptyTag(ItemStack stack) {
        CompoundTag tag = ((ItemStackTagAccess) (Object) stack).renviria$getTag();
        return tag == null || tag.m_128456_();
    }

    /** True when the tag holds only Enchantments, optionally with RepairCost. */
    @Unique
    private static boolean renviria$isPlainOverlay(CompoundTag tag) {
        // A size of 1 must be Enchantments alone. A size of 2 must be exactly Enchantments and
        // RepairCost.
        int size = tag.m_128440_();
        if (size == 1) {
            return tag.m_128441_("Enchantments");
        }
        return size == 2 && tag.m_128441_("Enchantments") && tag.m_128441_("RepairCost");
    }

    @Unique
    private static void renviria$mark() {
        if (renviria$marked) return;
        renviria$marked = true;
        MixinApplied.mark("collect.AnvilRecipeMakerMixin");
        LogManager.getLogger(AnvilRecipeMakerMixin.class)
                .info("JEI Async: anvil book and repair results are built without the anvil menu");
        LogManager.getLogger(AnvilRecipeMakerMixin.class)
                .info("JEI Async: anvil scan stacks are built without the throwaway damage compound");
        LogManager.getLogger(AnvilRecipeMakerMixin.class)
                .info("JEI Async: anvil book outputs for plain items share one compound per book");
        LogManager.getLogger(AnvilRecipeMakerMixin.class)
                .info("JEI Async: anvil book outputs for tagged items share the tag content the book does not change");
    }
}
