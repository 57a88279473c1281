package dev.renviria.mixin.nbt;

import dev.renviria.MixinApplied;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets empty compound tags share one immutable empty map. A real entry map is allocated only
 * when something writes to the tag, and a tag that empties out again goes back to the shared map.
 */
@Mixin(CompoundTag.class)
public class CompoundTagMixin {

    /** The single empty map every untouched tag shares until something writes to it. */
    @Unique
    private static Map<String, Tag> renviria$sharedEmpty() {
        // Collections.emptyMap() always returns the same immutable instance, so the identity
        // checks below hold across calls. Any put on it throws, so every writer must open the map
        // first.
        return Collections.emptyMap();
    }

    @Shadow
    @Final
    @Mutable
    private Map<String, Tag> f_128329_;

    /** Invokes the {@link CompoundTag#CompoundTag(Map)} constructor. */
    @Invoker("<init>")
    private static CompoundTag renviria$newTag(Map<String, Tag> entries) {
        // This body never runs, because Mixin replaces it with the constructor call.
        throw new AssertionError();
    }

    /** A tag without entries is copied as a new tag on the shared empty map. */
    @Inject(method = "copy", at = @At("HEAD"), cancellable = true)
    private void renviria$copyCompact(CallbackInfoReturnable<CompoundTag> cir) {
        Map<String, Tag> map = this.f_128329_;
        // With no map stored yet, the vanilla copy runs unchanged.
        if (map == null) {
            return;
        }
        // Empty tags, shared or not, copy onto the shared map, so copying an empty tag never
        // allocates. The new tag passes straight through the constructor hook because its map is
        // already the shared one.
        if (map == renviria$sharedEmpty() || map.isEmpty()) {
            cir.setReturnValue(renviria$newTag(renviria$sharedEmpty()));
        }
    }

    /**
     * Once the {@code Map} constructor has stored its map, an empty one is replaced by the shared
     * empty map.
     */
    @Inject(method = "<init>(Ljava/util/Map;)V", at = @At("RETURN"))
    private void renviria$dropOpenHashMap(Map<String, Tag> seed, CallbackInfo ci) {
        Map<String, Tag> map = this.f_128329_;
        if (map == null || map == renviria$sharedEmpty()) {
            return;
        }
        // mark is only reached here, so the first report comes when an empty map is swapped out in
        // this constructor.
        if (map.isEmpty()) {
            this.f_128329_ = renviria$sharedEmpty();
            renviria$mark();
        }
    }

    /** Gives the tag a writable map before {@code put}. */
    @Inject(method = "put", at = @At("HEAD"))
    private void renviria$openForPut(String key, Tag tag, CallbackInfoReturnable<Tag> cir) {
        renviria$openForWrite();
    }

    /** The typed {@code putXxx} writers. */
    @Inject(method = {
            "putByte", "putShort", "putInt", "putLong", "putUUID", "putFloat",
            "putDouble", "putString",
            "putByteArray(Ljava/lang/String;[B)V",
            "putByteArray(Ljava/lang/String;Ljava/util/List;)V",
            "putIntArray(Ljava/lang/String;[I)V",
            "putIntArray(Ljava/lang/String;Ljava/util/List;)V",
            "putLongArray(Ljava/lang/String;[J)V",
            "putLongArray(Ljava/lang/String;Ljava/util/List;)V",
            "putBoolean"}, at = @At("HEAD"))
    private void renviria$openForPrimitive(CallbackInfo ci) {
        // Every writer that can touch the map needs a HEAD hook like this. A writer not listed
        // would put into the immutable shared map and throw.
        renviria$openForWrite();
    }

    /** {@code merge} writes the other tag's entries into this one. */
    @Inject(method = "merge", at = @At("HEAD"))
    private void renviria$openForMerge(CompoundTag other, CallbackInfoReturnable<CompoundTag> cir) {
        renviria$openForWrite();
    }

    /** There is nothing to remove from the shared empty map. */
    @Inject(method = "remove", at = @At("HEAD"), cancellable = true)
    private void renviria$skipRemoveOnShared(String key, CallbackInfo ci) {
        // Cancelling at HEAD also skips the RETURN hook below, which has nothing to release here.
        if (this.f_128329_ == renviria$sharedEmpty()) {
            ci.cancel();
        }
    }

    /** Goes back to the shared empty map once the last entry has been removed. */
    @Inject(method = "remove", at = @At("RETURN"))
    private void renviria$releaseMapAfterRemove(String key, CallbackInfo ci) {
        Map<String, Tag> map = this.f_128329_;
        // Once the last entry is gone, the tag's own map is dropped. The next write allocates a
        // fresh one.
        if (map != renviria$sharedEmpty() && map.isEmpty()) {
            this.f_128329_ = renviria$sharedEmpty();
        }
    }

    /** Swaps the shared empty map for a writable one just before a write. */
    @Unique
    private void renviria$openForWrite() {
        // Only the shared map is replaced. A tag's own map is kept, so its entries survive.
        if (this.f_128329_ == renviria$sharedEmpty()) {
            this.f_128329_ = new Object2ObjectOpenHashMap<>();
        }
    }

    /** Whether the change has been reported yet. */
    @Unique
    private static volatile boolean renviria$marked;

    /** Reports once that empty tags are being shared. */
    @Unique
    private static void renviria$mark() {
        // After the first report, later calls stop here.
        if (renviria$marked) {
            return;
        }
        renviria$marked = true;
        MixinApplied.mark("nbt.CompoundTagMixin");
        LogManager.getLogger(CompoundTagMixin.class)
                .info("JEI Async: empty compound tags share one map, and those empty tags are"
                        + " left off recipe items");
    }
}
