package dev.renviria.mixin.load;

import dev.renviria.WorkerEnvironment;

import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the {@code minecraft.level} field reads in the vanilla plugin's registration methods. The level is
 * taken from the current registration handles, then from the worker's client level snapshot, and only then from
 * the live field.
 */
@Mixin(value = VanillaPlugin.class, remap = false)
public abstract class VanillaPluginMixin {
    private static final Logger JEI_ASYNC_LOGGER = LogManager.getLogger();

    /**
     * The redirect sets remap = true because its target is a Minecraft field, while the mixin
     * class itself uses remap = false.
     */
    @Redirect(
            method = {"registerAdvanced", "registerRecipes"},
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;level:Lnet/minecraft/client/multiplayer/ClientLevel;", opcode = Opcodes.GETFIELD),
            remap = true
    )
    private ClientLevel renviRiaLevel(Minecraft minecraft) {
        // Prefer the level carried by the registration handles, then the worker snapshot, then the live field.
        ClientLevel level = null;
        // The handles are read through a public field named level. If that field is missing, the
        // lookup falls through to the snapshot.
        Object handles = dev.renviria.WorkerEnvironment.registrationHandles();
        if (handles != null) {
            try {
                level = (ClientLevel) handles.getClass().getField("level").get(handles);
            } catch (ReflectiveOperationException ignored) {
                // Fall through to the snapshot/live-field fallback below.
            }
        }
        if (level == null) {
            Object snapshot = dev.renviria.WorkerEnvironment.clientLevelSnapshot();
            // A snapshot of any other type is ignored.
            if (snapshot instanceof ClientLevel snapshotLevel) {
                level = snapshotLevel;
            }
        }
        // The live field is read only when neither the handles nor the snapshot supply a level.
        if (level == null) level = minecraft.f_91073_;
        // A null level is still returned to VanillaPlugin. The warning records which of the two
        // other sources were present.
        if (level == null) {
            JEI_ASYNC_LOGGER.warn("JEI Async: VanillaPlugin could not resolve minecraft.level (handles={}, snapshot={})",
                    handles != null, dev.renviria.WorkerEnvironment.clientLevelSnapshot() != null);
        }
        return level;
    }
}
