package dev.renviria.mixin.startup;

import dev.renviria.ClientRecipeViews;
import dev.renviria.JeiLoadProgress;
import dev.renviria.MixinApplied;
import dev.renviria.WorkerEnvironment;
import dev.renviria.client.JeiLoadOverlay;
import dev.renviria.client.RecipeSyncProgress;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.ConcurrentModificationException;

import mezz.jei.common.Internal;
import mezz.jei.common.network.IConnectionToServer;
import mezz.jei.forge.events.PermanentEventSubscriptions;
import mezz.jei.forge.startup.StartEventObserver;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.crafting.Recipe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client join path for {@code StartEventObserver}.
 *
 * <p>Starts JEI off the render thread once the client has a world and recipes, waiting for the
 * server recipe sync with a bounded fallback if the sync signal never arrives.
 */
@Mixin(value = StartEventObserver.class, remap = false)
public abstract class StartEventObserverMixin {
  private static final Logger LOGGER = LogManager.getLogger();
  // Re-entry budget for a startup that a later recipe sync made stale.
  private static final int MAX_RESTARTS = 4;
  // How long to wait after the last recipe packet activity before starting without a server sync.
  private static final long SYNC_PATIENCE_MS = 90_000;

  @Shadow private IConnectionToServer serverConnection;
  @Shadow private boolean observedLogin;
  @Shadow private boolean observedRecipeSync;

  /**
   * Set once a forced start is attempted or JEI is seen started, which stops the tick callback
   * from retrying. Cleared when the player or world is gone, or when a start attempt did not begin
   * loading.
   */
  @Unique private boolean renviria$forced;
  // Whether JEI was already loading when the current recipe update event began.
  @Unique private boolean renviria$loadingAtRecipeHead;
  /**
   * These lazily cached reflection handles are static and unsynchronized. Threads that race just
   * look up and store the same objects.
   */
  @Unique private static Field renviria$stateField;
  /**
   * Zero means no sync wait is in progress.
   */
  @Unique private static long renviria$syncWaitStart;
  @Unique private static Method renviria$transitionMethod;
  @Unique private static Class<?> renviria$stateType;

  @Shadow
  private void startIfReady() {
    throw new AssertionError();
  }

  @Inject(method = "register", at = @At("TAIL"), remap = false)
  private void renviria$watchForLoadedRecipes(
      PermanentEventSubscriptions subscriptions, CallbackInfo ci) {
    JeiLoadOverlay.armStartup(this::renviria$startFromClientTick);
  }

  @Inject(method = "startIfReady", at = @At("HEAD"), remap = false)
  private void renviria$acceptLoadedRecipes(CallbackInfo ci) {
    // Marks login and recipe sync as seen when a world with recipes already exists, so
    // startIfReady does not wait for events that have already passed.
    renviria$markLoadedWorldReady();
  }

  /**
   * Captures the loading state at the head of {@code onRecipesUpdatedEvent}, so the RETURN
   * inject below can tell whether JEI started during this event.
   */
  @Inject(method = "onRecipesUpdatedEvent", at = @At("HEAD"), remap = false)
  private void renviria$noteLoadOnRecipe(CallbackInfo ci) {
    renviria$loadingAtRecipeHead = JeiLoadProgress.isLoading();
  }

  /**
   * After a recipe update, starts JEI, restarts a running load whose plugins already read the
   * replaced recipes, or restarts an already started JEI with the new recipes.
   */
  @Inject(method = "onRecipesUpdatedEvent", at = @At("RETURN"), remap = false)
  private void renviria$startAfterIgnoredSync(CallbackInfo ci) {
    Minecraft minecraft = Minecraft.m_91087_();
    ClientLevel level = minecraft.f_91073_;
    if (minecraft.f_91074_ == null || level == null) {
      return;
    }
    boolean stale =
        level.m_7465_() instanceof ClientRecipeViews views && views.renviria$servedStale();
    if (!renviria$managerHasRecipes()) {
      // No recipes in the client manager yet. Keep JEI stopped until they arrive.
      return;
    }
    // JEI started loading inside this event, so the startup already sees these recipes.
    boolean startedDuringEvent = !renviria$loadingAtRecipeHead && JeiLoadProgress.isLoading();
    if (startedDuringEvent) {
      return;
    }
    if (JeiLoadProgress.isLoading()) {
      if (stale) {
        // Recipes were already swapped out from under plugin registration; restart it.
        LOGGER.info("JEI Async: server recipes replaced a list plugins already read,"
            + " restarting registration");
        JeiLoadProgress.requestRestart();
      } else {
        LOGGER.info("JEI Async: server recipes are in the client manager before plugins read them");
      }
      return;
    }
    // forceStart goes back through LISTENING then JEI_STARTED. Since nothing is loading, neither
    // transition is cancelled, and a new worker pass starts.
    if (renviria$isStarted()) {
      // JEI already loaded; start it again with the new recipes.
      renviria$forceStart("recipe sync");
      return;
    }
    renviria$markLoadedWorldReady();
    renviria$forceStart("recipe sync");
  }

  @Unique
  private void renviria$startFromClientTick() {
    Minecraft minecraft = Minecraft.m_91087_();
    if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
      renviria$forced = false;
      renviria$resetSyncWait();
      return;
    }
    // A pending forced start or a running load blocks any further attempt from the tick.
    if (renviria$forced || JeiLoadProgress.isLoading()) {
      return;
    }
    if (renviria$isStarted()) {
      // JEI reached JEI_STARTED by its own path. Marking forced keeps later ticks from starting it
      // again.
      renviria$forced = true;
      return;
    }
    // Wait for the server recipe sync, or for the bounded fallback, before starting JEI.
    if (renviria$waitForSync()) {
      return;
    }
    renviria$markLoadedWorldReady();
    renviria$forceStart("client tick");
  }

  /**
   * Returns {@code true} while JEI should still be held before the server recipe sync.
   *
   * <p>The wait is bounded so a sync that never arrives does not block JEI forever; the bound is
   * measured from the latest recipe packet activity.
   */
  @Unique
  private static boolean renviria$waitForSync() {
    // The server sync has arrived; stop waiting.
    if (Internal.hasClientRecipes()) {
      renviria$resetSyncWait();
      return false;
    }
    long now = System.currentTimeMillis();
    // The first call only records the start time and keeps holding.
    if (renviria$syncWaitStart == 0) {
      renviria$syncWaitStart = now;
      LOGGER.info("JEI Async: holding JEI startup until the server recipe sync arrives");
      return true;
    }
    // Measure patience from the latest recipe packet activity, so a slow but active sync keeps
    // extending the deadline.
    long anchor = Math.max(renviria$syncWaitStart, RecipeSyncProgress.lastActivityMs());
    if (now - anchor > SYNC_PATIENCE_MS) {
      LOGGER.warn("JEI Async: no server recipe sync within {} ms of the last packet activity,"
          + " starting JEI with the client fallback", SYNC_PATIENCE_MS);
      renviria$resetSyncWait();
      return false;
    }
    return true;
  }

  @Unique
  private static void renviria$resetSyncWait() {
    renviria$syncWaitStart = 0;
  }

  @Unique
  private static long renviria$usedHeapMb() {
    Runtime runtime = Runtime.getRuntime();
    // Shifting by 20 turns bytes into MiB.
    return Math.max(0, (runtime.totalMemory() - runtime.freeMemory()) >> 20);
  }

  @Unique
  private boolean renviria$markLoadedWorldReady() {
    Minecraft minecraft = Minecraft.m_91087_();
    // Leaves the shadowed flags untouched unless a player, a world and recipes are all present.
    if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !renviria$managerHasRecipes()) {
      return false;
    }
    observedLogin = true;
    observedRecipeSync = true;
    return true;
  }

  @Unique
  private void renviria$forceStart(String source) {
    // Set before the transitions and cleared again below if they did not begin loading or reach
    // JEI_STARTED.
    renviria$forced = true;
    try {
      LOGGER.info(
          "JEI Async: starting from the {} without a container screen, heap {} MB used of {} MB max",
          source,
          renviria$usedHeapMb(),
          Math.max(0, Runtime.getRuntime().maxMemory() >> 20));
      // The order matters: LISTENING first, then JEI_STARTED, which the transitionState inject
      // turns into an off-thread start.
      renviria$invokeTransition("LISTENING");
      renviria$invokeTransition("JEI_STARTED");
      if (!JeiLoadProgress.isLoading() && !renviria$isStarted()) {
        // The transitions did not start loading, so let a later attempt try again.
        renviria$forced = false;
      }
    } catch (ReflectiveOperationException e) {
      renviria$forced = false;
      LOGGER.error("JEI Async: could not start from the {}", source, e);
    }
  }

  @Unique
  private boolean renviria$isStarted() {
    try {
      // The state is compared by its constant name. Any reflection failure counts as not started.
      return "JEI_STARTED".equals(String.valueOf(renviria$stateField().get(this)));
    } catch (ReflectiveOperationException e) {
      return false;
    }
  }

  @Unique
  private static Field renviria$stateField() throws NoSuchFieldException {
    Field field = renviria$stateField;
    if (field == null) {
      field = StartEventObserver.class.getDeclaredField("state");
      field.setAccessible(true);
      renviria$stateField = field;
    }
    return field;
  }

  @Unique
  private void renviria$invokeTransition(String name) throws ReflectiveOperationException {
    Class<?> type = renviria$stateType;
    Method method = renviria$transitionMethod;
    if (method == null || type == null) {
      type = Class.forName("mezz.jei.forge.startup.StartEventObserver$State");
      method = StartEventObserver.class.getDeclaredMethod("transitionState", type);
      method.setAccessible(true);
      renviria$stateType = type;
      renviria$transitionMethod = method;
    }
    // The raw Class cast lets Enum.valueOf take the reflectively loaded type. The name must match
    // one of its constants.
    method.invoke(this, Enum.valueOf((Class) type, name));
  }

  /**
   * True when the client recipe manager holds recipes, or is being modified by another thread.
   */
  private static boolean renviria$managerHasRecipes() {
    Minecraft minecraft = Minecraft.m_91087_();
    ClientLevel level = minecraft.f_91073_;
    if (level == null) {
      return false;
    }
    try {
      Collection<Recipe<?>> recipes = level.m_7465_().m_44051_();
      return recipes != null && !recipes.isEmpty();
    } catch (ConcurrentModificationException ignored) {
      // Another thread is mutating the recipe map: some sync is under way.
      return true;
    }
  }

  @Inject(
      method = "transitionState",
      at = @At("HEAD"),
      cancellable = true,
      remap = false)
  private void renviria$transition(@Coerce Object newState, CallbackInfo ci) {
    MixinApplied.mark("startup.StartEventObserverMixin");
    String name = String.valueOf(newState);
    if ("LISTENING".equals(name)) {
      // While loading, LISTENING is cancelled so the state stays as it is.
      if (JeiLoadProgress.isLoading()) {
        // Loading is already under way: keep the state, and note a LISTENING that came from
        // outside the startup thread.
        if (!JeiLoadProgress.isStartupThread()) {
          JeiLoadProgress.noteListeningDuringLoad();
        }
        ci.cancel();
      }
      return;
    }
    if (!"JEI_STARTED".equals(name)) {
      return;
    }
    if (JeiLoadProgress.isLoading()) {
      // A second JEI_STARTED during a load is only noted and dropped, so it never starts a second
      // worker.
      JeiLoadProgress.noteStartDuringLoad();
      ci.cancel();
      return;
    }
    // The original transition is cancelled. The state is set directly here and the start runs on a
    // worker instead.
    ci.cancel();
    try {
      WorkerEnvironment.prepareCaller();
      assignState(newState);
      clearObserved();
      // Run JEI's startup off the render thread.
      JeiLoadProgress.begin(() -> WorkerEnvironment.callWithLoader(this::runStart));
    } catch (Exception e) {
      LOGGER.error("JEI Async: could not move startup off the render thread", e);
      JeiLoadProgress.fail("JEI failed to load");
    }
  }

  /**
   * Runs JEI's startup and search index build on the worker, repeating it when a recipe sync
   * arrives in the meantime, bounded by {@link #MAX_RESTARTS}, and then publishes the result.
   */
  private void runStart() {
    try {
      int restarts = 0;
      // The first pass runs before the loop. Each loop turn checks for a stop, then a restart,
      // then whether a runtime exists, then builds search, then checks again.
      invokeStart();
      boolean restart;
      while (true) {
        if (abandonIfStopped()) {
          return;
        }
        // Short-circuits at the budget, leaving the request to be consumed after the search build,
        // where it is reported as not applied.
        if (restarts < MAX_RESTARTS && JeiLoadProgress.consumeRestart()) {
          restarts++;
          LOGGER.info("JEI Async: recipe sync arrived during startup, restarting ({}/{})",
              restarts, MAX_RESTARTS);
          invokeStop();
          invokeStart();
          continue;
        }
        if (!Internal.getOptionalJeiRuntime().isPresent()) {
          LOGGER.error("JEI Async: startup finished without a runtime");
          JeiLoadProgress.dropDeferredGui();
          JeiLoadProgress.fail("JEI failed to load");
          return;
        }
        JeiLoadProgress.buildDeferredSearch();
        if (abandonIfStopped()) {
          return;
        }
        // After the loop ends, restart is true only if a sync arrived once the budget was spent.
        restart = JeiLoadProgress.consumeRestart();
        if (!restart || restarts >= MAX_RESTARTS) {
          break;
        }
        restarts++;
        LOGGER.info(
            "JEI Async: recipe sync arrived while search indexes were building, restarting ({}/{})",
            restarts,
            MAX_RESTARTS);
        invokeStop();
        invokeStart();
      }
      if (restart) {
        LOGGER.warn("JEI Async: a recipe sync arrived after {} restarts and was not applied", MAX_RESTARTS);
      }
      JeiLoadProgress.publish();
      LOGGER.info(
          "JEI Async: JEI loaded with heap {} MB used of {} MB allocated",
          renviria$usedHeapMb(),
          Runtime.getRuntime().totalMemory() >> 20);
    } catch (Throwable t) {
      // Any failure, errors included, drops the deferred GUI work and marks the load failed.
      LOGGER.error("JEI Async: startup failed", t);
      JeiLoadProgress.dropDeferredGui();
      JeiLoadProgress.fail("JEI failed to load");
    }
  }

  /**
   * Handles a stop request raised during startup. If the player has left the world, this pass is
   * torn down and {@code true} is returned; if the player is in a world again, the pass is kept.
   */
  private boolean abandonIfStopped() throws ReflectiveOperationException {
    if (!JeiLoadProgress.consumeStop()) {
      return false;
    }
    Minecraft minecraft = Minecraft.m_91087_();
    // The player has left: the pass is torn down, the runtime is stopped only if one was created,
    // and the load is finished.
    if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
      JeiLoadProgress.dropDeferredGui();
      assignListening();
      if (Internal.getOptionalJeiRuntime().isPresent()) {
        invokeStop();
      }
      JeiLoadProgress.finish();
      return true;
    }
    LOGGER.info("JEI Async: the player rejoined during startup, so this pass is kept");
    return false;
  }

  private void assignState(Object newState) throws ReflectiveOperationException {
    Field field = StartEventObserver.class.getDeclaredField("state");
    field.setAccessible(true);
    field.set(this, newState);
  }

  private void assignListening() throws ReflectiveOperationException {
    Class type = Class.forName("mezz.jei.forge.startup.StartEventObserver$State");
    assignState(Enum.valueOf(type, "LISTENING"));
  }

  private void clearObserved() throws ReflectiveOperationException {
    Method method = StartEventObserver.class.getDeclaredMethod("clearObservedStartEvents");
    method.setAccessible(true);
    method.invoke(this);
  }

  private void invokeStart() throws ReflectiveOperationException {
    // A fresh pass starts with no served recipe map recorded.
    Minecraft minecraft = Minecraft.m_91087_();
    // Clears the served marker before every pass, so staleness reflects only reads made during
    // this pass.
    if (minecraft.f_91073_ != null && minecraft.f_91073_.m_7465_() instanceof ClientRecipeViews views) {
      views.renviria$clearServed();
    }
    // Runs the private startRunnable field of StartEventObserver. The field name must match
    // exactly.
    Field field = StartEventObserver.class.getDeclaredField("startRunnable");
    field.setAccessible(true);
    ((Runnable) field.get(this)).run();
  }

  private void invokeStop() throws ReflectiveOperationException {
    // Runs the private stopRunnable field. The field name must match exactly.
    Field field = StartEventObserver.class.getDeclaredField("stopRunnable");
    field.setAccessible(true);
    ((Runnable) field.get(this)).run();
  }
}
