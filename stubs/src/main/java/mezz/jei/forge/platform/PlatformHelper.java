// Stand-in for JEI Forge's PlatformHelper: the Forge side of JEI's platform services (registries, recipes, mods).
package mezz.jei.forge.platform;

import mezz.jei.common.platform.IPlatformHelper;
import mezz.jei.common.platform.IPlatformModHelper;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.common.platform.IPlatformRegistry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class PlatformHelper implements IPlatformHelper {
    private final RecipeHelper recipeHelper = new RecipeHelper();
    private final ModHelper modHelper = new ModHelper();

    @Override
    public <T> IPlatformRegistry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        @SuppressWarnings("unchecked")
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.m_7745_(key.m_135782_());
        if (registry == null) {
            throw new IllegalArgumentException("Unknown registry " + key);
        }
        return new RegistryWrapper<>(registry);
    }

    @Override
    public IPlatformRecipeHelper getRecipeHelper() {
        return recipeHelper;
    }

    @Override
    public IPlatformModHelper getModHelper() {
        return modHelper;
    }
}
