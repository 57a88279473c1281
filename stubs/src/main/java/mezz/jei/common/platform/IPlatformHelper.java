// Stand-in for JEI's IPlatformHelper: the platform (Forge) services JEI's common code uses.
package mezz.jei.common.platform;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface IPlatformHelper {
    <T> IPlatformRegistry<T> getRegistry(ResourceKey<? extends Registry<T>> key);

    IPlatformRecipeHelper getRecipeHelper();

    IPlatformModHelper getModHelper();
}
