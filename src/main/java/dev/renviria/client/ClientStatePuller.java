package dev.renviria.client;

import dev.renviria.mixin.client.MinecraftClientAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Captures the client's level, player and resource handles, and puts a
 * captured level and player back into the client.
 */
public final class ClientStatePuller {

    private ClientStatePuller() {}

    @Nullable
    public static ClientHandles pull() {
        // With no client instance there is nothing to capture, so callers get null instead of
        // handles.
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return null;
        MinecraftClientAccessor acc = (MinecraftClientAccessor) mc;
        // Touch the level's registry access while on the calling thread.
        ClientLevel lvl = acc.renviRiaLevel();
        if (lvl != null) {
            lvl.m_9598_();
        }
        return new ClientHandles(
                lvl,
                acc.renviRiaPlayer(),
                acc.renviRiaResourceManager(),
                acc.renviRiaLanguageManager(),
                acc.renviRiaItemColors(),
                acc.renviRiaBlockColors(),
                acc.renviRiaModelManager(),
                acc.renviRiaTextureManager());
    }

    /**
     * Write a captured level and player back into the client through the accessor.
     * Null handles and objects that are not ClientHandles are ignored.
     */
    public static void installFields(Object maybeHandles) {
        if (!(maybeHandles instanceof ClientHandles h)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        MinecraftClientAccessor acc = (MinecraftClientAccessor) mc;
        // Null fields are skipped, so handles captured outside a world never clear the client's
        // current level or player.
        if (h.level != null) {
            acc.renviRiaSetLevel(h.level);
        }
        if (h.player != null) {
            acc.renviRiaSetPlayer(h.player);
        }
    }

    public static boolean isClientGameThread() {
        Minecraft mc = Minecraft.m_91087_();
        // With no client instance, no thread counts as the game thread.
        if (mc == null) return false;
        Thread gameThread = ((MinecraftClientAccessor) mc).renviRiaGameThread();
        return Thread.currentThread() == gameThread;
    }

    /**
     * Run the task on the client thread: directly when already there, otherwise
     * handed to the client's executor.
     */
    public static void schedule(Runnable task) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_18695_()) {
            // Already on the client thread; run it directly.
            task.run();
        } else {
            mc.execute(task);
        }
    }
}
