package dev.renviria.mixin.thread;

import dev.renviria.JeiLoadProgress;
import dev.renviria.MixinApplied;
import dev.renviria.RenderThreadGuard;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-thread guardrails (see {@link RenderThreadGuard}): checks calls
 * into the client executor and keeps off-thread callers from draining
 * its task queue while JEI is loading.
 */
@Mixin(BlockableEventLoop.class)
public abstract class BlockableEventLoopMixin {

    /**
     * Acts only on off-thread calls to the client executor while JEI is loading or an async worker
     * is in plugin scope; otherwise pollTask runs unchanged.
     */
    @Inject(method = "pollTask", at = @At("HEAD"), cancellable = true)
    private void renviria$guardRunOneTask(final CallbackInfoReturnable<Boolean> cir) {
        MixinApplied.mark("thread.BlockableEventLoopMixin");
        // Only the client executor, called from a thread other than its own.
        if (!renviria$offThreadClientLoop()) return;
        if (JeiLoadProgress.isLoading()
            || RenderThreadGuard.isAsyncWorkerInPluginScope()) {
            if (RenderThreadGuard.isClientDispatch()) {
                RenderThreadGuard.refuseQueueDrain("run a queued client task");
            }
            // Run nothing; pause briefly and report that no task was run.
            LockSupport.parkNanos(100_000L);
            // False means no task ran, so a caller looping on pollTask keeps looping, pausing
            // 100_000 ns (0.1 ms) each round.
            cir.setReturnValue(Boolean.FALSE);
        }
    }

    /**
     * Three outcomes: poll hasWork off-thread during loading, skip the wait for frames under
     * jeresources, or run the guard check and then the original body.
     */
    @Inject(method = "managedBlock", at = @At("HEAD"), cancellable = true)
    private void renviria$guardWaitUntilNextTick(
        final BooleanSupplier hasWork,
        final CallbackInfo cir) {
        if (this.renviria$offThreadClientLoop()) {
            if (JeiLoadProgress.isLoading()
                || RenderThreadGuard.isAsyncWorkerInPluginScope()) {
                if (RenderThreadGuard.isClientDispatch()) {
                    RenderThreadGuard.refuseQueueDrain("wait for client work to run");
                }
                // Skip the blocking body and poll the condition instead of
                // running queued client tasks on this thread.
                cir.cancel();
                // There is no timeout; the loop ends only when hasWork returns true.
                while (!hasWork.getAsBoolean()) {
                    LockSupport.parkNanos(100_000L);
                }
                return;
            }
        }
        // The thread name must equal "Render thread" exactly.
        if (RenderThreadGuard.isClientDispatch()
            && Thread.currentThread().getName().equals("Render thread")) {
            // On the render thread, skip the wait when it is reached from
            // JER code.
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                // One frame from any class whose name starts with "jeresources." is enough; the
                // guard check below is then skipped as well.
                if (frame.getClassName().startsWith("jeresources.")) { cir.cancel(); return; }
            }
        }
        // Reached by every call not cancelled above, including calls on the loop's own thread.
        RenderThreadGuard.checkClientThreadExecutor("wait for client work to run");
    }

    /** Whether this is the {@code Client} executor called from another thread. */
    private boolean renviria$offThreadClientLoop() {
        final BlockableEventLoop<?> loop = (BlockableEventLoop<?>) (Object) this;
        return "Client".equals(loop.m_7326_()) && !loop.m_18695_();
    }

    /**
     * This and the three guards below never cancel, so the original method runs whenever
     * checkClientThreadExecutor returns.
     */
    @Inject(method = "execute", at = @At("HEAD"))
    private void renviria$guardExecute(final Runnable runnable, final CallbackInfo cir) {
        RenderThreadGuard.checkClientThreadExecutor("execute a task on the client thread");
    }

    @Inject(method = "executeBlocking", at = @At("HEAD"))
    private void renviria$guardSubmitAndWait(final Runnable runnable,
        final CallbackInfo cir) {
        RenderThreadGuard.checkClientThreadExecutor("submit a task and wait for it");
    }

    @Inject(method = "submit(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;",
        at = @At("HEAD"))
    private void renviria$guardSubmit(final Runnable runnable,
        final CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        RenderThreadGuard.checkClientThreadExecutor("submit a task to the client thread");
    }

    @Inject(method = "submit(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;",
        at = @At("HEAD"))
    private void renviria$guardSupplyAsync(final Supplier<?> supplier,
        final CallbackInfoReturnable<CompletableFuture<?>> cir) {
        RenderThreadGuard.checkClientThreadExecutor("submit work to the client thread");
    }
}
