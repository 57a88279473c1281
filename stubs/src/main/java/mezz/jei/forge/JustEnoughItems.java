// Stand-in for JEI Forge's JustEnoughItems: JEI's @Mod; on the client it hooks JEI's start and stop to the game's events.
package mezz.jei.forge;

import mezz.jei.forge.events.PermanentEventSubscriptions;
import mezz.jei.forge.startup.ClientLifecycleHandler;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("jei")
public class JustEnoughItems {
    public JustEnoughItems() {
        if (FMLEnvironment.dist.isClient()) {
            // The servers of this host run no JEI, so the connection reports none.
            ClientLifecycleHandler handler = new ClientLifecycleHandler(() -> false);
            handler.register(new PermanentEventSubscriptions(MinecraftForge.EVENT_BUS));
        }
    }
}
