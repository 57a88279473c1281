package dev.renviria.mixin.client;

import dev.renviria.client.RecipeSyncProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a single undecodable recipe from failing the whole server recipe packet.
 *
 * <p>Each recipe is read through a try/catch over {@code RecipeSerializer.fromNetwork}.
 * A serializer cannot say how many bytes it consumed, so after a failure the cursor
 * is realigned by searching for the next plausible recipe header (a registered
 * serializer type id followed by a different recipe id). If none is found the
 * original exception is rethrown. The failed entry becomes a {@code null}, and the
 * {@code null} holes are removed once the packet has its list.
 */
@Mixin(ClientboundUpdateRecipesPacket.class)
public abstract class UpdateRecipesPacketMixin {
    private static final Logger LOGGER = LogManager.getLogger();

    /** How far past the failed entry's start to scan for the next recipe header. */
    private static final int RESYNC_WINDOW = 128;

    @Shadow @Final @Mutable private List<Recipe<?>> f_133629_;

    @Redirect(
            method = "fromNetwork",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/crafting/RecipeSerializer;fromNetwork(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/network/FriendlyByteBuf;)Lnet/minecraft/world/item/crafting/Recipe;"))
    private static Recipe<?> renviria$skipUndecodableRecipe(RecipeSerializer<?> serializer,
                                                            ResourceLocation id, FriendlyByteBuf buf) {
        // The entry start serves two purposes: the rethrow path rewinds to it, and RESYNC_WINDOW
        // is measured from it.
        int start = buf.readerIndex();
        try {
            Recipe<?> recipe = serializer.m_8005_(id, buf);
            RecipeSyncProgress.stamp();
            return recipe;
        } catch (Exception failure) {
            int resumeAt = renviria$findRecipeBoundary(buf, start);
            if (resumeAt < 0) {
                // Rewind so the buffer is at the failed entry's start before the original
                // exception propagates.
                buf.readerIndex(start);
                throw failure;
            }
            LOGGER.warn("JEI Async: skipped recipe {} in the server packet ({}), resynced to the next recipe +{} bytes",
                    id, failure.getMessage(), resumeAt - start);
            // the caller stores a null entry; the constructor inject drops it
            buf.readerIndex(resumeAt);
            // Progress is stamped for a skipped entry too, so each entry is stamped once whether
            // it decoded or was dropped.
            RecipeSyncProgress.stamp();
            return null;
        }
    }

    /**
     * Drop the entries the {@code fromNetwork} resync replaced with {@code null}.
     * It is a no-op for a packet that decoded whole.
     */
    @Inject(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V", at = @At("RETURN"))
    private void renviria$dropSkipped(FriendlyByteBuf buf, CallbackInfo ci) {
        if (f_133629_ == null || f_133629_.isEmpty()) return;
        int holes = 0;
        for (Recipe<?> recipe : f_133629_) {
            if (recipe == null) holes++;
        }
        // A packet that decoded whole keeps its original list object.
        if (holes == 0) return;
        List<Recipe<?>> kept = new ArrayList<>(f_133629_.size() - holes);
        for (Recipe<?> recipe : f_133629_) {
            if (recipe != null) kept.add(recipe);
        }
        // List.copyOf returns an unmodifiable list and rejects nulls. kept holds no nulls.
        f_133629_ = List.copyOf(kept);
        LOGGER.warn("JEI Async: server recipe packet dropped {} recipes and kept {}", holes, kept.size());
    }

    /**
     * From the position a failed entry left the cursor at, scan forward byte by byte
     * for the start of the next recipe header (serializer type id, then recipe id).
     * Returns the header's offset, or -1 with the cursor restored when none is found
     * within {@link #RESYNC_WINDOW} bytes of the entry's start.
     */
    private static int renviria$findRecipeBoundary(FriendlyByteBuf buf, int start) {
        int cursor = buf.readerIndex();
        // Stop 2 bytes short of the written end, because two length-prefixed ids need at least two
        // bytes. For example, with start 1000 and writerIndex 1050, scanEnd = min(1128, 1048) =
        // 1048.
        int scanEnd = Math.min(start + RESYNC_WINDOW, buf.writerIndex() - 2);
        // The scan begins where the failed serializer left the cursor. If that is already past
        // scanEnd, the loop never runs and -1 is returned.
        for (int i = cursor; i <= scanEnd; i++) {
            buf.readerIndex(i);
            try {
                ResourceLocation typeId = buf.m_130281_();
                ResourceLocation id = buf.m_130281_();
                // A candidate is rejected when its type id does not resolve in the registry, or
                // when the recipe id equals the type id.
                if (BuiltInRegistries.f_256769_.m_7745_(typeId) == null || id.equals(typeId)) {
                    continue;
                }
                return i;
            } catch (Exception ignore) {
                // not a readable recipe header at this offset
            }
        }
        // Restore the cursor the failed serializer left. The caller then rewinds further, to
        // start.
        buf.readerIndex(cursor);
        return -1;
    }
}
