/*
 * Routes both get lookups, both computeIfAbsent variants and forEach of JEI's IngredientUidIndex
 * through a per-instance ReentrantLock. Each HEAD injection asks IngredientUidIndexCalls for a
 * method handle. With a handle, the guard takes the lock, invokes the handle with this instance as
 * receiver, hands its result back and cancels the target body. When the thread already holding the
 * lock enters again, the guard does nothing, so that nested call runs the target's own body under
 * the lock already held. Suppliers for the compute methods are wrapped by
 * IngredientUidIndexCalls.guarding first.
 */
package dev.renviria.mixin.collect;

import dev.renviria.IngredientUidIndexCalls;
import dev.renviria.MixinApplied;

import java.lang.invoke.MethodHandle;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import mezz.jei.api.ingredients.IIngredientType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serializes JEI's {@code IngredientUidIndex} behind a per-instance lock. The locked calls go
 * through method handles obtained from {@link IngredientUidIndexCalls} at runtime; when a handle
 * is unavailable the original method body runs unguarded.
 */
@Mixin(targets = "mezz.jei.library.recipes.collect.IngredientUidIndex", remap = false)
public abstract class IngredientUidIndexMixin {
    /**
     * Created lazily on first use by {@link #renviria$lock()}.
     */
    @Unique private volatile ReentrantLock renviria$registrationLock;

    @Unique
    private ReentrantLock renviria$lock() {
        // Fast path: once the lock exists, the volatile read returns it without entering the
        // monitor.
        var lock = renviria$registrationLock;
        if (lock != null) {
            return lock;
        }
        synchronized (this) {
            // The re-read inside synchronized (this) makes two racing first callers share one lock
            // rather than each installing its own.
            lock = renviria$registrationLock;
            if (lock == null) {
                lock = new ReentrantLock();
                renviria$registrationLock = lock;
            }
            return lock;
        }
    }

    @Inject(
        method = "get(Lmezz/jei/api/ingredients/IIngredientType;Ljava/lang/Object;)Lmezz/jei/library/recipes/collect/MatchBuckets;",
        at = @At("HEAD"), cancellable = true, remap = false
    )
    private void renviria$lockGet(IIngredientType<?> type, Object uid, CallbackInfoReturnable<Object> cir) {
        var handle = IngredientUidIndexCalls.getOne();
        if (handle == null) return; // no handle: let the original get() run
        // The array follows the target's parameter order; renviria$invoke then prepends this, so
        // the handle receives (index, type, uid).
        renviria$guard(cir, handle, new Object[]{type, uid});
    }

    @Inject(
        method = "get(Lmezz/jei/api/ingredients/IIngredientType;Ljava/lang/Object;Ljava/lang/Object;)Lmezz/jei/library/recipes/collect/MatchBuckets;",
        at = @At("HEAD"), cancellable = true, remap = false
    )
    private void renviria$lockGetPair(IIngredientType<?> type, Object exact, Object grouping, CallbackInfoReturnable<Object> cir) {
        var handle = IngredientUidIndexCalls.getPair();
        if (handle == null) return; // no handle: let the original get() run
        renviria$guard(cir, handle, new Object[]{type, exact, grouping});
    }

    @Inject(method = "computeExactIfAbsent", at = @At("HEAD"), cancellable = true, remap = false)
    private void renviria$lockComputeExact(
        IIngredientType<?> type, Object uid, Supplier<?> supplier, CallbackInfoReturnable<Object> cir
    ) {
        var handle = IngredientUidIndexCalls.computeExact();
        if (handle == null) return; // no handle: let the original computeExactIfAbsent run
        // The handle receives the wrapper from guarding, not the caller's supplier.
        renviria$guard(cir, handle, new Object[]{type, uid, IngredientUidIndexCalls.guarding(supplier)});
    }

    @Inject(method = "computeGroupingIfAbsent", at = @At("HEAD"), cancellable = true, remap = false)
    private void renviria$lockComputeGrouping(
        IIngredientType<?> type, Object uid, Supplier<?> supplier, CallbackInfoReturnable<Object> cir
    ) {
        var handle = IngredientUidIndexCalls.computeGrouping();
        if (handle == null) return; // no handle: let the original computeGroupingIfAbsent run
        renviria$guard(cir, handle, new Object[]{type, uid, IngredientUidIndexCalls.guarding(supplier)});
    }

    @Inject(method = "forEach(Lmezz/jei/library/recipes/collect/IngredientUidIndex$EntryConsumer;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void renviria$lockForEach(@Coerce Object consumer, CallbackInfo ci) {
        var handle = IngredientUidIndexCalls.forEach();
        if (handle == null) return; // no handle: let the original forEach run
        renviria$guardVoid(ci, handle, new Object[]{consumer});
    }

    @Unique
    private void renviria$guard(CallbackInfoReturnable<Object> cir, MethodHandle impl, Object[] args) {
        var lock = renviria$lock();
        if (lock.isHeldByCurrentThread()) return; // reentrant: original body proceeds
        // Reports this mixin's name to MixinApplied on every guarded call that is not reentrant,
        // before the lock is taken.
        MixinApplied.mark("collect.IngredientUidIndexMixin");
        lock.lock();
        try {
            // setReturnValue on a cancellable callback also cancels the target body, so the caller
            // receives the handle's result.
            cir.setReturnValue(renviria$invoke(impl, args));
        } catch (Throwable throwable) {
            cir.cancel(); // never let the original body run after the call already ran
            // cancel comes first so the target body does not run again; rethrow is given whatever
            // the handle threw, and the finally block still releases the lock.
            IngredientUidIndexCalls.rethrow(throwable);
        } finally {
            lock.unlock();
        }
    }

    @Unique
    private void renviria$guardVoid(CallbackInfo ci, MethodHandle impl, Object[] args) {
        var lock = renviria$lock();
        if (lock.isHeldByCurrentThread()) return; // reentrant: original body proceeds
        MixinApplied.mark("collect.IngredientUidIndexMixin");
        lock.lock();
        try {
            renviria$invoke(impl, args);
            // A void target has no return value to set, so the body is cancelled explicitly after
            // a successful invoke.
            ci.cancel();
        } catch (Throwable throwable) {
            ci.cancel();
            IngredientUidIndexCalls.rethrow(throwable);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Invokes the handle with this instance prepended as the receiver.
     */
    @Unique
    private Object renviria$invoke(MethodHandle impl, Object[] args) throws Throwable {
        // Example: for get(type, uid), args has length 2 and full becomes [this, type, uid];
        // invokeWithArguments spreads it across the handle's parameters.
        var full = new Object[args.length + 1];
        full[0] = this;
        System.arraycopy(args, 0, full, 1, args.length);
        return impl.invokeWithArguments(full);
    }
}
